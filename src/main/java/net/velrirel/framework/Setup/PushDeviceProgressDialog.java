/*
 * Shows a dialog that hosts a push-device progress view and forwards push requests to it. The
 * caller fills in parameters through SetRequest and starts the run with StartPushDevice.
 * StartPushDevice also keeps the callback, so the stop button can report where the progress stood
 * before it closes the dialog.
 */
package net.velrirel.framework.Setup;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import app.auth.AuthRecord;
import app.auth.ServiceRecord;
import app.file.ProgressCallback;

import net.velrirel.common.controls.PushDeviceProgressView;
import net.velrirel.story.recorder.R;

public class PushDeviceProgressDialog extends Dialog {
    private PushDeviceProgressView progressView = null;
    private LinearLayout progressLayout = null;
    private LinearLayout commandLayout = null;
    private Button continueButton = null;
    private Button stopButton = null;
    private ProgressCallback callback = null;

    /**
     * The content view must be set before any findViewById call, since the lookups search the
     * inflated layout. The command area starts hidden, and the continue button is made invisible
     * with a listener that does nothing.
     */
    public PushDeviceProgressDialog(Context context) {
        super(context);
        setContentView(R.layout.with_push_setting_progress_view);
        setTitle(R.string.PUSH_DEVICE_SETTING);

        progressView = findViewById(R.id.progress_view);

        progressLayout = findViewById(R.id.progress_layout);
        commandLayout = findViewById(R.id.command_layout);

        commandLayout.setVisibility(View.GONE);

        continueButton = findViewById(R.id.button_continue);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        continueButton.setVisibility(View.INVISIBLE);

        stopButton = findViewById(R.id.button_stop);
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoginCancel();
            }
        });

        setViewProgressLayout();
    }

    private void setViewProgressLayout() {
        progressLayout.setVisibility(View.VISIBLE);
    }

    private void LoginConfirm() {
    }

    /**
     * Reports the view's progress count and current position, with a final 0, to the callback,
     * then dismisses. Before StartPushDevice the callback is null, so stop only dismisses.
     */
    private void LoginCancel() {
        if(callback != null) {
            callback.ResponceInterface(progressView.getProgressCount(), progressView.getCurrentPosition(), 0);
        }
        this.dismiss();
    }

    public void SetRequest(final String serviceType, final String serviceName, final String token, final boolean enabled) {
        progressView.setPushParams(serviceType, serviceName, token, enabled);
    }

    /**
     * Logs the service count and each service's type, URL and name, then keeps the callback for
     * the stop button before passing auth and callback to the view.
     */
    public void StartPushDevice(final AuthRecord auth, ProgressCallback callback) {
        Log.d("........", String.format("PUSH DEVICE %d", auth.services.size()));
        for (ServiceRecord record : auth.services) {
            Log.d("........", String.format("PUSH DEVICE %d -> %s -> %s", record.serviceType, record.restUrl, record.serviceName));
        }

        this.callback = callback;
        progressView.startPush(auth, callback);
    }
}
