/*
 * Checks RealDashContacts against a fake contacts provider and the activity's permission handling:
 * contacts are listed only when a provider is present, and a phone call first asks for CALL_PHONE
 * and starts an ACTION_CALL intent only once that permission is granted.
 */
package com.calvivel.nuts.androidframe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Each test gets a freshly set-up activity, from whose shadow the permission requests and started
 * intents are read.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    /** Contacts provider of the test: two contacts, the first with two numbers, the second with none. */
    public static class FakeContacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Phone rows come back only when the first selection argument is "1", so Anna gets two
            // numbers and any other contact id gets an empty cursor; args must hold at least one
            // value.
            if (uri.equals(Phone.CONTENT_URI)) {
                MatrixCursor phones = new MatrixCursor(new String[]{Phone.CONTACT_ID, Phone.NUMBER});
                if ("1".equals(args[0])) {
                    phones.addRow(new Object[]{1, "+358401234567"});
                    phones.addRow(new Object[]{1, "+358409999999"});
                }
                return phones;
            }
            // Any other uri returns both contacts; Bob has HAS_PHONE_NUMBER 0 and no photo.
            MatrixCursor contacts = new MatrixCursor(new String[]{Contacts._ID, Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER, Contacts.PHOTO_THUMBNAIL_URI});
            contacts.addRow(new Object[]{1, "Anna", 1, "content://com.android.contacts/contacts/1/photo"});
            contacts.addRow(new Object[]{2, "Bob", 0, null});
            return contacts;
        }

        /**
         * The remaining operations are inert stubs, since only queries are made.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private NutsAndroidActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(NutsAndroidActivity.class).setup().get();
    }

    @Test
    public void contactsAreListedWithTheirFirstNumber() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Registers the fake under the contacts authority so resolver queries reach it.
        Robolectric.buildContentProvider(FakeContacts.class).create(ContactsContract.AUTHORITY);
        // Anna's entry uses only the first of her two numbers, with fields separated by ",,"; Bob,
        // with no number, yields an entry of empty fields.
        assertArrayEquals(new String[]{"Anna,,+358401234567,,content://com.android.contacts/contacts/1/photo", ",,,,"},
                RealDashContacts.getAllContacts());
    }

    @Test
    public void withoutProviderNoContactsAreListed() {
        // With neither the permission nor the provider, the result is null rather than an empty
        // array.
        assertNull(RealDashContacts.getAllContacts());
    }

    @Test
    public void phoneCallAsksForPermissionThenCalls() {
        RealDashContacts.phoneCall("+358401234567");
        // Idling runs whatever phoneCall queued on the main looper before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Drains every started intent to show that none was a call while the permission was
        // missing.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            assertNotEquals(Intent.ACTION_CALL, started.getAction());
        }

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        RealDashContacts.phoneCall("+358401234567");
        shadowOf(Looper.getMainLooper()).idle();
        // Once granted, the next started activity is the call itself, to a tel: uri of the number
        // as given.
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:+358401234567"), call.getData());
    }
}
