/*
 * A FrameLayout view for sharing a drawing. It inflates a layout with a drawing thumbnail, a page
 * seek bar, a subject field, a recipient list and four action buttons, and reports each user
 * choice to a parent Handler. Every button ends in setSendParent, which posts a MENU_RESULT
 * message whose arg1 is one of the action codes, but only after setParentHandler has been called.
 * sendBulletin saves the thumbnail as a JPEG. With no recipients it then stores the record in the
 * outbox directly; otherwise it hands a copy to fileTransfer, whose reply reaches sendCompelete
 * through callbackHandler. When the application has no auth record, the recipient list and members
 * button are hidden and Cancel closes without a prompt.
 */
package net.velrirel.framework.withnote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import app.file.LayoutUtils;
import app.mail.activesync.AddressKind;
import app.mail.activesync.Message2;
import app.mail.activesync.Recipient;
import app.service.contact.FolderType;
import app.util.Base64Strings;

import java.util.ArrayList;

import net.velrirel.eboard.DrawingThumbnailView;
import net.velrirel.eboard.controls.MenuCommand;
import net.velrirel.framework.Register.RetryMemberRequestPage;
import net.velrirel.framework.controls.RecipientsViewControl;
import net.velrirel.framework.controls.ShapeIcon;
import net.velrirel.framework.controls.ShapeMenuIcon;
import net.velrirel.framework.controls.ViewSelectListener;
import net.velrirel.framework.controls.RecipientItemView;
import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.eboard.controls.FileMultiTransferProgressControl;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

public class DrawingShareFragment extends FrameLayout {

    /**
     * Codes placed in arg1 of the MENU_RESULT messages this view posts to parentHandler, so the
     * parent can tell which action ended the screen.
     */
    public static int NONE = 0;
    public static int SEND = 1;
    public static int COMPLETE = 2;
    public static int SHARE = 3;
    public static int CLOSE = 4;
    public static int PAGE_ADD = 5;
    public static int PAGE_MOVE = 6;
    public static int PAGE_SELECT = 7;
    private EditText editText;
    private RecipientsViewControl toRecipients;
    private ShapeIcon shareIcon;
    private ShapeIcon sentIcon;
    /**
     * When null, getActivity falls back to casting the view's Context, so the view must be created
     * with an Activity context.
     */
    private Activity _activity = null;
    /**
     * Uploads the bulletin and reports back through callbackHandler; it is visible only between
     * the start of an upload and sendCompelete.
     */
    private FileMultiTransferProgressControl fileTransfer;
    private LinearLayout actionLayout;
    private ShapeMenuIcon cancelIcon;
    private  ShapeIcon groupIcon;
    private DrawingThumbnailView  drawingView;
    private SeekBar seekBar;
    /**
     * Record last passed to sendBulletin; sendCompelete saves it to the outbox after the upload,
     * and saveThumbnail names the image by its category.
     */
    private Message2 bulletinRecord;
    /**
     * Null until setParentHandler is called; setSendParent drops every message while it is null.
     */
    private Handler parentHandler;

    /**
     * Receives results from fileTransfer. A TRANSFER_RESULT message carries the outcome in arg1. Any
     * other message counts as a failure, because 3 is not the success value 1.
     */
    public final Handler callbackHandler = new Handler()
    {
        @Override
        public void handleMessage(Message message)
        {
            if( message.what == MenuCommand.TRANSFER_RESULT )
                sendCompelete(message.arg1);
            else
                sendCompelete(3);
        }
    };

    /**
     * Passes null attrs so code-built and XML-inflated instances both run the same InitialLoad.
     */
    public DrawingShareFragment(Context context) {
        this(context,null);
    }

    public DrawingShareFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
        InitialLoad();
    }

    /**
     * Opens the member list with TYPE 8 under request code 7. The result goes to the host
     * Activity, not to this view, so picked members arrive only if the host calls addRecipient.
     */
    private void ContactNavigate()
    {
        Intent intent = new Intent(getActivity(),net.velrirel.framework.Workgroup.MemberListViewer.class);
        intent.putExtra("TYPE", 8);
        getActivity().startActivityForResult(intent, 7);
    }

    /**
     * The count is checked before adding, so the send icon switches to its active image only on
     * the change from zero recipients to one.
     */
    private void ContactAddItem(final Recipient recipient)
    {
        if( toRecipients.getRecipientCount() == 0 )
            sentIcon.setImageResource(R.drawable.ic_send_active);
        toRecipients.addRecipient(recipient);
    }

    private Activity getActivity()
    {
        // Throws ClassCastException if the Context is not an Activity.
        return _activity == null ? ((Activity)getContext()) : _activity;
    }

    /**
     * Returns the view itself, so findViewById searches the children inflated into this
     * FrameLayout.
     */
    private View getView()
    {
        return this;
    }

    private String getString(int id)
    {
        return getActivity().getString(id);
    }

    /**
     * Must run from the constructor before anything else: every field below is looked up in the
     * inflated layout, and the other methods assume they are set.
     */
    private void InitialLoad()
    {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing true attaches the inflated layout directly as children of this FrameLayout.
        inflater.inflate(R.layout.with_eboard_share_layout, this, true);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            editText = (EditText) getView().findViewById(R.id.edit);

            // When a RecipientItemView reports a selection and no recipients remain, the send icon
            // goes back to its inactive image, reversing the change ContactAddItem made.
            ViewSelectListener listener = new ViewSelectListener() {
                @Override
                public void selectView(View view, int nType) {
                    if( view instanceof ImageButton )
                    {
                        // buttons leave the send icon unchanged
                    }
                    else if( view instanceof RecipientItemView ) {
                        if( toRecipients.getRecipientCount() <= 0 )
                            sentIcon.setImageResource(R.drawable.ic_send);
                    }
                }
            };

            toRecipients = (RecipientsViewControl) getView().findViewById(R.id.to_header);
            toRecipients.setTitle(getView().getContext().getString(R.string.TITLE_TO));
            toRecipients.setBridge(listener);
            toRecipients.setButtonVisible(GONE);
            toRecipients.setMaxLines(2);

            drawingView = (DrawingThumbnailView)getView().findViewById(R.id.draw_image);
            drawingView.setStatusBarHeight(LayoutUtils.getStatusBarHeight(getContext()));

            fileTransfer = (FileMultiTransferProgressControl) getView().findViewById(R.id.progress_transfer);
            // Transfer results are routed to callbackHandler; the control stays hidden until
            // sendBulletin starts an upload.
            fileTransfer.setCallbackMenuHandler(callbackHandler);
            fileTransfer.setVisibility(INVISIBLE);

            final float HEIGHT_SIZE = 54;
            // Converts 54 dp to pixels for this screen; at a density of 2.0 this gives 108 px.
            float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,HEIGHT_SIZE, getResources().getDisplayMetrics());
            actionLayout = (LinearLayout)getView().findViewById(R.id.actionbar_layout);

            cancelIcon = (ShapeMenuIcon) getView().findViewById(R.id.btn_cancel);
            cancelIcon.setImageResource(R.drawable.gd_action_bar_close);
            cancelIcon.SetText(getString(R.string.CANCEL_BUTTON));
            cancelIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Cancel();
                }
            });

            shareIcon = (ShapeIcon)getView().findViewById(R.id.btn_share);
            shareIcon.setImageResource(R.drawable.ic_share);
            shareIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // setShareContent ignores its arguments, so this always posts SHARE to the
                    // parent.
                    setShareContent(MenuCommand.MENU_RESULT, SHARE);
                }
            });
            shareIcon.SetText("Share");

            groupIcon = (ShapeIcon)getView().findViewById(R.id.btn_members);
            groupIcon.setImageResource(R.drawable.gd_action_bar_group);
            groupIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ContactNavigate();
                }
            });
            groupIcon.SetText("Members");

            sentIcon = (ShapeIcon)getView().findViewById(R.id.btn_send);
            sentIcon.setImageResource(R.drawable.ic_send);
            sentIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only notifies the parent; the upload itself starts when sendBulletin is
                    // called on this view.
                    setSendParent(MenuCommand.MENU_RESULT, SEND);
                }
            });
            sentIcon.SetText("Sent");

            seekBar = (android.widget.SeekBar)getView().findViewById(R.id.seek_bar);
            // Every progress change, from the user or from setProgress, moves the thumbnail to
            // that page; setThumbnail sets the range.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(android.widget.SeekBar seekBar, int progress, boolean fromUser) {
                    Log.d("...........", String.format("PROGRESS........... %d", progress));
                    drawingView.seekTo(progress);
                }

                @Override
                public void onStartTrackingTouch(android.widget.SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(android.widget.SeekBar seekBar) {

                }
            });
            seekBar.setProgress(0);
            seekBar.setMax(100);

        Log.d("..................", String.format("WithGroupFragment InitialLoad %d", 9));
        GlobalVelrirel gApp = (GlobalVelrirel)getActivity().getApplicationContext();
        // Without an auth record there is no list to pick recipients from and no members button.
        // Cancel then closes at once instead of asking first.
        if( gApp.getAuthRecord() == null )
        {
            Log.d("..................", String.format("WithGroupFragment InitialLoad %d", 9));
            toRecipients.setVisibility(GONE);
            groupIcon.setVisibility(GONE);
        }

        Log.d("..................", String.format("WithGroupFragment InitialLoad %d", 9));

    }

    /**
     * Shows a dialog whose confirm button does nothing and whose retry button opens
     * RetryMemberRequestPage with the stored nickname, under request code 0.
     */
    private void MemberRegisterMessage(String mesg)
    {
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.confirm_title))
                .setMessage(mesg)
                .setPositiveButton(getString(R.string.confirm_title),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int whichButton){

                    }
                })
                .setNegativeButton(getString(R.string.RETRY_MEMBER_REGISTER),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int whichButton){
                        final Intent intent = new Intent(getActivity(), RetryMemberRequestPage.class);
                        GlobalVelrirel application = (GlobalVelrirel)getActivity().getApplicationContext();
                        intent.putExtra("Nickname", CommonVariables.m_szNickName);
                        getActivity().startActivityForResult(intent, 0);
                    }
                }).show();
    }

    private void Clear()
    {
        toRecipients.clear();
    }

    /**
     * Either path finishes through popBack; with an auth record the user must first confirm the
     * warning, and the negative button leaves the screen open.
     */
    public void Cancel()
    {
        GlobalVelrirel gApp = (GlobalVelrirel)getActivity().getApplicationContext();
            if (gApp.getAuthRecord() == null) {
                popBack();
            } else {
                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.warning_title))
                        .setMessage(getString(R.string.REGISTER_MAILSEND_CANCEL))
                        .setPositiveButton(getString(R.string.confirm_title), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                popBack();
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel_title), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        }).show();
            }
    }

    /**
     * Null lists are ignored. Each recipient goes through ContactAddItem so the send icon follows
     * the count.
     */
    private void displayRecipients(ArrayList<Recipient> records)
    {
        if( records == null )
            return;

        if( records.size() > 0 )
        {
            for(int i = 0; i < records.size(); i++ )
                ContactAddItem( records.get(i) );
        }
    }

    public ArrayList<Recipient> getRecipients() {
            // Assumes the control returns an ArrayList for the TO kind; any other List type would
            // throw ClassCastException here.
            return (ArrayList<Recipient>)toRecipients.getRecipients(AddressKind.TO);
    }

    public String getSubject()
    {
        return editText.getText().toString();
    }

    public void setSubject(String subject)
    {
        editText.setText(subject);
        // Focus moves to the subject field so the user can edit the text at once.
        editText.requestFocus();
    }

    public void hideKeyboard()
    {
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Stops any running upload and hides the keyboard before posting NONE, so the parent receives
     * the close only after the transfer is cancelled.
     */
    public void popBack()
    {
        if (fileTransfer != null)
            fileTransfer.Cancel();

        hideKeyboard();
        setSendParent(MenuCommand.MENU_RESULT, NONE);
    }

    /**
     * Only a value of 1 counts as success. Then the kept record is written to the outbox folder, a
     * sync is requested, and COMPLETE is posted. Any other value shows a failure dialog and posts
     * nothing, so the screen stays open.
     */
    private void sendCompelete(int nValue)
    {
        // Hidden on both outcomes, because the upload has ended either way.
        fileTransfer.setVisibility(INVISIBLE);
        if( nValue == 1 )
        {
            GlobalVelrirel Velrirel = (GlobalVelrirel)getActivity().getApplicationContext();
            Velrirel.bulletinTable.updateRecord(bulletinRecord, FolderType.OUTBOX_FOLDER.ordinal());
            Velrirel.requestSync(1);
            Toast.makeText(getActivity(), getString(R.string.MSG_PROPOSAL_SUCCESS), Toast.LENGTH_SHORT).show();

            setSendParent(MenuCommand.MENU_RESULT, COMPLETE);
        }
        else {
            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.warning_title))
                    .setMessage(getString(R.string.REGISTER_MAILSEND_FAILED))
                    .setPositiveButton(getString(R.string.confirm_title), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    }).show();
        }

    }

    /**
     * Both parameters are ignored; the message is always MENU_RESULT with SHARE.
     */
    private void setShareContent(int what, int nValue)
    {
        setSendParent(MenuCommand.MENU_RESULT, SHARE);
    }

    private void setSendParent(int what, int nValue)
    {
        if( parentHandler == null )
            return;

        // obtainMessage takes a pooled Message already targeted at parentHandler.
        Message sendMessage = parentHandler.obtainMessage();
        sendMessage.what = what;
        sendMessage.arg1 = nValue;
        parentHandler.sendMessage(sendMessage);
    }

    public String saveThumbnail(String szFileName)
    {
        // The argument is not used; the path comes from the Outbox storage directory and the
        // record's category. A category "abc" gives "<Outbox dir>/abc.jpg". bulletinRecord must
        // already be set.
        String szFullPath = String.format("%s/%s.%s",GlobalVelrirel.getStorageFilename("Outbox"),bulletinRecord.category, "jpg");
        Log.d(".............", String.format("saveThumbnail FILENAME %s", szFullPath));
        drawingView.saveImage(szFullPath);
        return szFullPath;
    }

    public void setParentHandler(Handler handler)
    {
        parentHandler = handler;
    }

    /**
     * Called from outside with the record to send. The record is stored before the subject is
     * checked, so an empty subject still replaces bulletinRecord and then returns after the
     * dialog.
     */
    public void sendBulletin(Message2 newRecord)
    {
        bulletinRecord = newRecord;

        // The log line dereferences the attachments, so the record and its attachment list must be
        // non-null.
        Log.d("..........", String.format("UPLOAD sendBulletin -> %d",bulletinRecord.attachments.size()));
        String szSubject = editText.getText().toString();
        if( szSubject.length() == 0 )
        {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.warning_title)
                    .setMessage(R.string.MSG_NEED_SUBJECT)
                    .setPositiveButton(R.string.close_title, null)
                    .show();
            return;
        }

        hideKeyboard();
        // Runs before the branch, so the JPEG exists whether the record is only saved locally or
        // uploaded.
        saveThumbnail(bulletinRecord.category);

        bulletinRecord.toRecipients = getRecipients();
        // With no recipients nothing is uploaded. The plain subject is stored, the record is saved
        // to the outbox folder, and NONE is posted to the parent.
        if( toRecipients.getRecipientCount() <= 0 ) {
            bulletinRecord.subject = szSubject;
            GlobalVelrirel application = (GlobalVelrirel) getActivity().getApplicationContext();
            application.bulletinTable.updateRecord(bulletinRecord, FolderType.OUTBOX_FOLDER.ordinal());
            Toast.makeText(getActivity(), getString(R.string.MSG_PROPOSAL_SUCCESS), Toast.LENGTH_SHORT).show();
            setSendParent(MenuCommand.MENU_RESULT, NONE );
        }
        else {
            // The subject is encoded only for the copy handed to the transfer, then restored. The
            // kept bulletinRecord therefore holds readable text when sendCompelete saves it, as
            // long as copy() captures the encoded value when called.
            bulletinRecord.subject = Base64Strings.encodeBase64(szSubject);
            fileTransfer.setVisibility(VISIBLE);
            fileTransfer.sendBulletin(bulletinRecord.copy(),0);
            bulletinRecord.subject = szSubject;
        }
    }

    /**
     * Public entry for recipients chosen elsewhere, such as a host handling the member list
     * result.
     */
    public void addRecipient(Recipient recipent)
    {
        ContactAddItem(recipent);
    }

    /**
     * Null is ignored; only the TO recipients are shown, and the subject is left as it is.
     */
    public void displayRecord(Message2 record )
    {
        if( record == null )
            return;

        displayRecipients(record.toRecipients);
    }

    /**
     * Opens the drawing at page nPage/2 and centres the seek bar. With nPage 10, page 5 is loaded,
     * the max becomes 10 and the progress 5, which calls seekTo(5) if the progress changed. With
     * nPage 0 or below, the max falls back to 100 and the progress becomes 50.
     */
    public void setThumbnail(String szFilename, int nPage)
    {
        String szPathName = GlobalVelrirel.getStorageFilename("Drawing");
        String szBackgroundPath = GlobalVelrirel.getStorageFilename("Thumbnail");

        drawingView.loadDrawing(szPathName,szBackgroundPath,szFilename,R.drawable.drawing_background,nPage/2);
        seekBar.setMax(nPage <= 0 ? 100 : nPage );
        Log.d("...........", String.format("PROGRESS setThumbnail........... %d", nPage));
        seekBar.setProgress(seekBar.getMax() / 2 );

    }


}
