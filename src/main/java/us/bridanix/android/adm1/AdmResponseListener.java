/*
 * Callback pair reporting an operation's failure or success with a string.
 */
package us.bridanix.android.adm1;

public interface AdmResponseListener {
    void onFailure(String str);

    void onSuccess(String str);
}
