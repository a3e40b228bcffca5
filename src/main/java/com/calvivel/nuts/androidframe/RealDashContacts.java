/*
 * Reads the device contact list into "name,,phone,,photo" strings and places phone calls, each
 * guarded by a runtime permission. Permission requests go through NutsActivityContainer, and
 * static flags limit each permission to one request per process. After that, calls made without
 * the grant fail quietly. getAllContacts queries contacts sorted by display name and then runs one
 * extra phone-number query for each contact that has a number.
 */
package com.calvivel.nuts.androidframe;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

public class RealDashContacts {

    private static final String TAG = "NUTS-CONTACTS";
    /**
     * These flags are set once and never cleared, so after a denial the user is not prompted again
     * until the class is reloaded.
     */
    private static boolean askedContactsPermission = false;
    private static boolean askedPhoneCallPermission = false;
    private static int LOG = 1;

    private static String[] permissions = new String[]{
            Manifest.permission.READ_CONTACTS,
    };

    /**
     * Returns whether READ_CONTACTS is granted right now. When it is not, the first call fires a
     * request and still returns false, so the caller has to try again after the user answers.
     */
    public static boolean checkPermissions() {
        boolean permissionsValid = NutsActivityContainer.hasPermissions(permissions);
        if (permissionsValid == false) {
            if (askedContactsPermission == false) {
                NutsActivityContainer.requestAppPermissions(false, permissions);
                askedContactsPermission = true;
            }
        }
        return permissionsValid;
    }




    /**
     * Returns null when the cursor has no rows or when anything throws, for example when the
     * permission is missing. Otherwise the array length equals the cursor's row count, in
     * ascending display-name order.
     */
    public static String[] getAllContacts() {
        final Context currentActivity = NutsActivityContainer.getActivity();


        // The result is ignored and the query runs anyway; without the permission the exception is
        // swallowed below and null is returned.
        RealDashContacts.checkPermissions();
        String[] contactsResult = null;

        try {
            ContentResolver cr = currentActivity.getContentResolver();
            Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                    null, null, null, ContactsContract.Contacts.DISPLAY_NAME + " ASC");
            int index = 0;
            if ((cur != null ? cur.getCount() : 0) > 0) {
                contactsResult = new String[cur.getCount()];

                while (cur != null && cur.moveToNext()) {
                    String name = "";
                    String photo = "";
                    String phone = "";

                    // contacts without a phone number are returned as empty fields
                    if (Integer.parseInt(cur.getString(
                            cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                        String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                        name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                        photo = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));

                        // Finds phone rows for this contact's id; only the first row's number is
                        // used.
                        Cursor pCur = cr.query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                new String[]{id},
                                null);
                        if (pCur != null && pCur.moveToNext()) {
                            phone = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        }
                        if (pCur != null) {
                            pCur.close();
                        }
                    }
                    // Fields are joined with ",,", so a contact without a phone number becomes the
                    // string ",,,,".
                    String contact = name+",,"+phone+",,"+photo;

                    // The index advances for every row, including rows without a number, so every
                    // slot of the array is filled.
                    contactsResult[index++] = contact;
                }
            }

            if (cur != null) {
                cur.close();
            }
        }
        catch (Exception e) {
        }

        return contactsResult;
    }


    /**
     * Without CALL_PHONE the first call requests the permission and every call returns without
     * dialing; the caller must call again once it is granted. With the permission, an ACTION_CALL
     * intent for "tel:" plus the number is started on the UI thread, and any failure is ignored.
     */
    public static void phoneCall(String phoneNumber) {
        final NutsAndroidActivity currentActivity = NutsActivityContainer.getActivity();

        // This local array shadows the static READ_CONTACTS list.
        String[] permissions = new String[]{
                Manifest.permission.CALL_PHONE
        };
        if (NutsActivityContainer.hasPermissions(permissions) == false) {
            if (askedPhoneCallPermission == false) {
                NutsActivityContainer.requestAppPermissions(false, permissions);
                askedPhoneCallPermission = true;
            }
            return;
        }

        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:" + phoneNumber));
                    currentActivity.startActivity(callIntent);
                }
                catch (Exception e2) {
                }
            }
        });
    }



}
