/*
 * Opens the chat screen from the login dialog: on click it starts ZopimChatActivity through the
 * dialog, using the activity reference the dialog set in onCreateView.
 */
package evnelia.com.evnelia.dialog;

import android.content.Intent;
import android.view.View;

import com.zopim.android.sdk.prechat.ZopimChatActivity;

class LoginChatClickListener implements View.OnClickListener {
    final LoginDialog dialog;

    LoginChatClickListener(LoginDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        Intent chatActivityIntent = new Intent(this.dialog.activity, ZopimChatActivity.class);
        this.dialog.startActivity(chatActivityIntent);
    }
}
