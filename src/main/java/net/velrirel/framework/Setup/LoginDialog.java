package net.velrirel.framework.Setup;

import androidx.appcompat.app.AppCompatDialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import app.auth.AuthRecord;
import app.util.SyncListener;
import app.util.SyncRecord;

import net.velrirel.common.controls.AuthLoginControl;
import net.velrirel.framework.BasicApplication;
import net.velrirel.framework.CommonVariables;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

/**
 * The login form in a dialog. A login installs the member's AuthRecord on the application and
 * sends message 1 with it to the handler; a failure sends message 2 with the response code in
 * arg1 and leaves the dialog open.
 */
public class LoginDialog extends AppCompatDialog {
    private final Handler handler;
    private final AuthLoginControl loginControl;

    private final SyncListener loginListener = new SyncListener() {
        @Override
        public void ResponseRecord(SyncRecord record, int resultCode) {
            GlobalVelrirel app = (GlobalVelrirel) getContext().getApplicationContext();
            app.setAuthRecord((AuthRecord) record, false);
            app.authRecord.configure(app.m_szRestUrl, null, null, null);
        }

        @Override
        public void connectStatus(int responseType, int responseCode) {
            switch (responseType) {
                case 0:
                    if (!loginControl.requiresMasterLogin(CommonVariables.DEFAULT_SERVICENAME)) {
                        loginControl.startMasterLogin(CommonVariables.DEFAULT_SERVICENAME);
                        break;
                    }
                    GlobalVelrirel app = (GlobalVelrirel) getContext().getApplicationContext();
                    app.m_szDomain = loginControl.getLoginDomain();
                    app.applyNickName(CommonVariables.m_szNickName);
                    handler.obtainMessage(1, app.getAuthRecord()).sendToTarget();
                    dismiss();
                    break;
                case 1:
                case 2:
                case 3:
                    break;
                default:
                    handler.obtainMessage(2, responseCode, responseType).sendToTarget();
                    break;
            }
        }
    };

    public LoginDialog(Context context, Handler handler) {
        super(context, R.style.AppDialogTheme);
        this.handler = handler;
        setTitle(R.string.login_setup);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        loginControl = new AuthLoginControl(context, null);
        layout.addView(loginControl);
        Button loginButton = new Button(context);
        loginButton.setText(R.string.login_setup);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginControl.confirmLogin(false);
            }
        });
        layout.addView(loginButton);
        setContentView(layout);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        LoginReset();
    }

    /**
     * Points the form at the current server and fills it from the stored account.
     */
    public void LoginReset() {
        GlobalVelrirel app = (GlobalVelrirel) getContext().getApplicationContext();
        loginControl.setup(app.m_szRestUrl, "Service", CommonVariables.DEFAULT_SERVICENAME, loginListener, false);
        loginControl.resetLogin(BasicApplication.DEFAULT_PREFERENCE_NAME);
    }
}
