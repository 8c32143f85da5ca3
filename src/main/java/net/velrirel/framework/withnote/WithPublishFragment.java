/*
 * A fragment with one publish icon and a file transfer progress control; it reports to its host
 * only through the handler given to setParentHandler. Each message has what set to MENU_SENDSMS
 * and arg1 set to one of the status codes. Tapping the icon only reports SEND. The public
 * sendBulletin(Message2) starts the upload, and the control's result arrives in callbackHandler,
 * which passes it to sendCompelete. sendCompelete records a successful send and reports COMPLETE,
 * and shows a failure dialog otherwise. If no parent handler is set, every report is dropped.
 */
package net.velrirel.framework.withnote;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.util.SyncListener;
import app.service.contact.FolderType;
import app.mail.activesync.Message2;

import net.velrirel.eboard.controls.MenuCommand;
import net.velrirel.framework.Workgroup.WorkgroupParcelable;
import net.velrirel.framework.controls.ShapeMenuIcon;
import net.velrirel.framework.eboard.controls.FileMultiTransferProgressControl;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

public class WithPublishFragment extends Fragment {

    private FileMultiTransferProgressControl fileTransfer;

    private SyncListener mainCallback;

    private Handler parentHandler;

    private Message2 bulletinRecord;


    private ShapeMenuIcon publishIcon;


    /**
     * Status codes sent as arg1 to the parent handler. They are mutable statics, so every instance
     * shares any change.
     */
    public static int NONE = 0;
    public static int SEND = 1;
    public static int COMPLETE = 2;
    public static int SHARE = 3;
    public static int CLOSE = 4;

    private int nIntentType = 0;

    /**
     * Without an auth record the fragment reports back at once. Otherwise a confirm dialog
     * decides, and the negative button does nothing.
     */
    public void Cancel() {
        if (((GlobalVelrirel) getActivity().getApplicationContext()).getAuthRecord() == null) {
            this.popBack();
            return;
        }
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.warning_title)).setMessage(getString(R.string.REGISTER_MAILSEND_CANCEL)).setPositiveButton(getString(R.string.confirm_title), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                popBack();
            }
        }).setNegativeButton(getString(R.string.cancel_title), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        alert.show();
    }

    /**
     * Needs the inflated view, so it can only run after onCreateView. It also gives the transfer
     * control the handler that receives its result.
     */
    public void InitialLoad() {
        publishIcon = (ShapeMenuIcon) getView().findViewById(R.id.publish_icon);

        publishIcon.setImageResource(R.drawable.action_modify);
        publishIcon.SetText(getString(R.string.TITLE_PUBLISH_ACTION));
        publishIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendBulletin();
            }

        });
        fileTransfer = (FileMultiTransferProgressControl) getView().findViewById(R.id.progress_transfer);
        fileTransfer.setCallbackMenuHandler(callbackHandler);
        fileTransfer.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The instance is retained across configuration changes. InitialLoad runs only when there
        // is no saved state.
        setRetainInstance(true);
        if (savedInstanceState == null) {
            Log.d("..................", String.format("WithGroupFragment InitialLoad bulletin %d", 1));
            InitialLoad();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WorkgroupParcelable parcel = null;

        Bundle arguments = getArguments();
        if (arguments != null) {
            // The host passes a WorkgroupParcelable under the key "bundle". Without it,
            // mainCallback stays null and nIntentType stays 0.
            parcel = arguments.getParcelable("bundle");
            if (parcel != null) {
                this.mainCallback = parcel.mainCallback;
                this.nIntentType = parcel.nIntentType;
            }
        }
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.with_publish_layout, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Cancels any running transfer, then reports NONE to the host.
     */
    public void popBack() {
        if (this.fileTransfer != null)
            this.fileTransfer.Cancel();
        setSendParent(MenuCommand.MENU_SENDSMS, NONE);
    }

    /**
     * TRANSFER_RESULT passes arg1 on as the result code; any other message becomes code 3, which
     * counts as a failure.
     */
    public final Handler callbackHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            if (msg.what == MenuCommand.TRANSFER_RESULT)
                sendCompelete(msg.arg1);
            else
                sendCompelete(3);
        }

    };

    /**
     * Keeps the record so sendCompelete can update it after the asynchronous transfer reports
     * back.
     */
    public void sendBulletin(Message2 bulletinRecord) {
        this.bulletinRecord = bulletinRecord;
        Log.d("..........", String.format("UPLOAD sendBulletin -> %d %s", bulletinRecord.attachments.size(), bulletinRecord.category));
        fileTransfer.setVisibility(View.VISIBLE);
        fileTransfer.sendBulletin(this.bulletinRecord, this.bulletinRecord.lectureType);
    }

    /**
     * Only code 1 counts as success. It moves the record to the outbox in the local table,
     * requests a sync, shows a toast and reports COMPLETE. Any other code, such as the 3 used for
     * unknown messages, shows a failure dialog and reports nothing to the host.
     */
    private void sendCompelete(int nCode) {
        fileTransfer.setVisibility(View.INVISIBLE);
        if (nCode == 1) {
            GlobalVelrirel application = (GlobalVelrirel) getActivity().getApplicationContext();
            application.bulletinTable.updateRecord(bulletinRecord, FolderType.OUTBOX_FOLDER.ordinal());
            application.requestSync(1);
            Toast.makeText(getActivity(), getString(R.string.MSG_PROPOSAL_SUCCESS), Toast.LENGTH_SHORT).show();
            setSendParent(MenuCommand.MENU_SENDSMS, COMPLETE);

        } else {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.warning_title)).setMessage(getString(R.string.REGISTER_MAILSEND_FAILED)).setPositiveButton(getString(R.string.confirm_title), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            alert.show();
        }
    }

    /**
     * Reports are dropped silently when no parent handler has been set.
     */
    private void setSendParent(int operation, int nCode) {
        if (this.parentHandler == null) return;
        Message msg = this.parentHandler.obtainMessage();
        msg.what = operation;
        msg.arg1 = nCode;
        this.parentHandler.sendMessage(msg);
    }

    public void setParentHandler(Handler parentHandler) {
        this.parentHandler = parentHandler;
    }

    /**
     * The no-argument overload only tells the host that publishing was requested; it starts no
     * upload itself.
     */
    private void sendBulletin() {

        Log.d("........", String.format("SEND BULLETIN %d", 0));

        setSendParent(MenuCommand.MENU_SENDSMS, SEND);

    }
}
