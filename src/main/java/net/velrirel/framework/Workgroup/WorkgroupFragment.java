/*
 * Shows workgroup records either as a flat ListView backed by recordAdapter or as an
 * AndroidTreeView under rootNode; bit 2 of nIntentType picks which one is visible. Records come
 * from two sources: the application's cached workgroupTable, read by WorkgroupList, and a
 * WorkgroupSearch request whose results arrive as messages on mAfterDown. Each record message is
 * stored, then added, modified or deleted in the list or tree, and nRecordSyncKey tracks the
 * largest sync id seen. ConferenceResult applies one pending change from the shared
 * CommonVariables.RestDataSync. Clicks on rows or tree nodes go to navigateWorkgroup, which either
 * hands the record to mainCallback or starts or finishes an activity.
 */
package net.velrirel.framework.Workgroup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import app.file.CellTemplate;
import app.file.ItemAdapter;
import activesync.folder.ServiceTypes;
import app.util.RestSyncClient;
import app.util.SyncListener;
import app.util.FolderKey;
import app.util.SyncAction;
import app.util.StringUtils;
import app.service.contact.FolderType;
import activesync.folder.FolderMode;
import activesync.folder.FolderVisibility;
import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;
import app.common.tree.holder.TreeNodeViewHolder;
import app.common.tree.holder.TreeNodeLabel;
import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.sync.WorkgroupSearch;
import net.velrirel.framework.sync.Workgroup;
import net.velrirel.framework.items.TeamworkItem;
import net.velrirel.framework.itemview.TeamworkItemView;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the tree click listener so taps on tree nodes reach onClick, the tree counterpart of
 * onListItemClick.
 */
public class WorkgroupFragment extends Fragment
        implements TreeNode.TreeNodeClickListener {
    /**
     * Set in onCreate from the activity intent's "ID" extra, but only when the arguments exist and
     * carry no parcelable.
     */
    public String m_szCollectionId;

    /**
     * When non-null, this receives connection status codes and clicked records, and
     * navigateWorkgroup starts no activity.
     */
    private SyncListener mainCallback;
    /**
     * Bit field: the low two bits (& 3) choose the list type for the table and the collection id;
     * 2 selects tree mode; 4 returns the clicked record to the caller; 0x40 opens the editor; 0x80
     * blocks requests. The default 64 is 0x40, so the fragment starts in flat mode and a click
     * opens the editor.
     */
    private int nIntentType = 64;
    /**
     * Read from the intent's "SERVICETYPE" extra; within this class only getRootConfirm reads it.
     */
    private int nServiceType = ServiceTypes.DEFAULT;
    private String m_szLastId = null;
    private ItemAdapter recordAdapter;
    private TeamworkItem selectItem;
    private View selectView;
    private ListView listView;
    /**
     * Backing list handed to recordAdapter; rows are changed only through the adapter.
     */
    private List<CellTemplate> arItem;
    /**
     * Prefix for the labels that fillFolder creates, followed by the level index.
     */
    private static final String NAME = "Very long name for folder";
    private WorkgroupSearch restSearch;
    private ViewGroup containerView;

    /**
     * When true, and no pending count forces a reload, InitialLoad only refreshes the adapter and
     * does not query again.
     */
    private boolean bLoaded = false;
    /**
     * Passed to GetServiceLoginInfo to choose the connect point for each search.
     */
    private boolean bInternal = false;

    /**
     * Root of the tree; records with no matching parent in the tree become its direct children.
     */
    private TreeNode rootNode;
    private AndroidTreeView tView;
    private final int MENU_REFRESH_ITEM = 1;
    /**
     * Largest szRecordSyncID seen from the cache or from received records. resetLoad sets it back
     * to 0 and then sends it as the request content.
     */
    private long nRecordSyncKey = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A parcelable under "bundle" takes precedence; without it, values come from the hosting
        // activity's intent. With no arguments at all, the field defaults stay until setBundle or
        // InitialManagement change them.
        Bundle bundle = getArguments();
        if (bundle != null) {
            WorkgroupParcelable params = bundle.getParcelable("bundle");
            if (params != null) {
                mainCallback = params.mainCallback;
                nIntentType = params.nIntentType;
            } else {
                m_szCollectionId = getActivity().getIntent().getStringExtra("ID");
                nIntentType = getActivity().getIntent().getIntExtra("TYPE", 0);
                nServiceType = getActivity().getIntent().getIntExtra("SERVICETYPE", ServiceTypes.DEFAULT);
            }
        }
        Log.d(".......", String.format("TYPE CREATE : %x", nIntentType));
        // The adapter is created here and not in onActivityCreated, so with the retained instance
        // its rows carry over to a recreated view.
        arItem = new ArrayList<CellTemplate>();
        recordAdapter = new ItemAdapter(getActivity(), arItem);
    }

    /**
     * True for service type 0 or any of the three named ServiceTypes constants, false for every
     * other value.
     */
    private boolean getRootConfirm() {
        return (nServiceType == 0 ||
                nServiceType == ServiceTypes.DEFAULT ||
                nServiceType == ServiceTypes.SECONDARY ||
                nServiceType == ServiceTypes.TERTIARY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must provide both R.id.container for the tree and R.id.list for the flat
        // list; resetLoad toggles between them.
        return inflater.inflate(R.layout.with_organization_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The instance is kept across configuration changes. Views and tree are built for every
        // newly created view.
        setRetainInstance(true);
        if (getView() != null) {
            // A fresh root is made for every new view, so the tree starts empty and resetLoad in
            // tree mode will request records again.
            rootNode = TreeNode.root();
            containerView = (ViewGroup) getView().findViewById(R.id.container);
            tView = new AndroidTreeView(getActivity(), rootNode);
            tView.setDefaultAnimation(true);
            tView.setUse2dScroll(true);
            tView.setDefaultContainerStyle(R.style.TreeNodeStyleCustom);
            // Tree node taps route to this fragment's onClick, and TreeNodeViewHolder is the
            // holder for nodes that set none.
            tView.setDefaultNodeClickListener(this);
            tView.setDefaultViewHolder(TreeNodeViewHolder.class);
            containerView.addView(tView.getView());
            tView.setSelectionModeEnabled(false);

            listView = (ListView) getView().findViewById(R.id.list);
            // Reattaching the existing adapter lets rows loaded before a configuration change
            // reappear without a new query.
            listView.setAdapter(recordAdapter);
            listView.setCacheColorHint(0);
            listView.setOnItemClickListener(mOnClickListener);

            Log.d(".......", String.format("1TYPE CREATE : %x", nIntentType));
            // Loading needs listView, containerView and rootNode, so it runs only after they are
            // assigned above.
            InitialLoad();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getActivity();
    }

    @Override
    public void onDestroy() {
        // Interrupting the running search and dropping queued messages keeps handleMessage from
        // running against a destroyed fragment.
        if (restSearch != null) {
            restSearch.RestInterrupt();
        }
        mAfterDown.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Builds a chain four levels deep, because each new folder becomes the parent of the next:
     * parent, then NAME 0, then NAME 1, NAME 2, NAME 3.
     */
    private void fillFolder(TreeNode parent) {
        for (int i = 0; i < 4; i++) {
            TreeNode folder = new TreeNode(new TreeNodeLabel(R.string.ic_folder, NAME + " " + i));
            parent.addChild(folder);
            parent = folder;
        }
    }

    /**
     * Builds four labelled nodes, each given a four-level chain by fillFolder, then starts a full
     * search with sync key 0.
     */
    private void TreeviewInitial() {
        TreeNode node1 = new TreeNode(new TreeNodeLabel(R.string.ic_folder, "Folder with very long name "));
        node1.setViewHolder(new TreeNodeViewHolder(getActivity()));
        TreeNode node2 = new TreeNode(new TreeNodeLabel(R.string.ic_folder, "Another folder with very long name"));
        node2.setViewHolder(new TreeNodeViewHolder(getActivity()));
        TreeNode node3 = new TreeNode(new TreeNodeLabel(R.string.ic_folder, "Folder with very long name "));
        node3.setViewHolder(new TreeNodeViewHolder(getActivity()));
        TreeNode node4 = new TreeNode(new TreeNodeLabel(R.string.ic_folder, "Another folder with very long name"));
        node4.setViewHolder(new TreeNodeViewHolder(getActivity()));
        fillFolder(node1);
        fillFolder(node2);
        fillFolder(node3);
        fillFolder(node4);

        RestNextRequset(0);
    }

    /**
     * Same effect as InitialManagement; the new type takes effect on the next InitialLoad or
     * resetLoad.
     */
    public void setBundle(int type, SyncListener callback) {
        nIntentType = type;
        mainCallback = callback;
    }

    /**
     * Finds the row whose record has serverId szItemId, then asks getLastPosition for the last row
     * that names it as parent. Rows [A, A1 (parent A), B] with szItemId A give 0, then 1, so a new
     * child is inserted at 2. Returns -1 for an empty id or no match, and every row tag must be a
     * Workgroup.
     */
    private int getParentPosition(String szItemId) {
        if (StringUtils.isEmpty(szItemId)) return -1;

        int nPosition = -1;
        for (int i = 0; i < recordAdapter.getCount(); i++) {
            CellTemplate item = recordAdapter.getItem(i);
            Workgroup key = (Workgroup) item.getTag();
            if (key.m_key.serverId.compareTo(szItemId) == 0) {
                nPosition = getLastPosition(szItemId, i);
                break;
            }
        }

        return nPosition;
    }

    /**
     * i and nPosition advance together, so nResultPosition ends as the last matching index at or
     * after the start, or the start itself when no row names szItemId as parent. The scan runs to
     * the end of the adapter, not only over adjacent rows.
     */
    private int getLastPosition(String szItemId, int nPosition) {
        int nResultPosition = nPosition;
        if (StringUtils.isEmpty(szItemId)) return -1;

        for (int i = nPosition; i < recordAdapter.getCount(); i++, nPosition++) {
            CellTemplate item = recordAdapter.getItem(i);
            Workgroup key = (Workgroup) item.getTag();
            if (!StringUtils.isEmpty(key.m_key.parentId) &&
                    key.m_key.parentId.compareTo(szItemId) == 0) {
                nResultPosition = nPosition;
            }
        }
        return nResultPosition;
    }

    /**
     * Counts ancestors by following parentId to serverId links within arKeyChain, recursing on
     * each parent found. If C's parent is B, B's parent is A and A has no parentId, C gets 1 + (1
     * + 0) = 2. A record whose parent is absent from the list gets 0, and a cycle of parent links
     * would recurse until the stack overflows.
     */
    private int findDepth(Workgroup record, ArrayList<Workgroup> arKeyChain) {
        int nDepth = 0;

        if (StringUtils.isEmpty(record.m_key.parentId)) return 0;

        for (int i = 0; i < arKeyChain.size(); i++) {
            Workgroup _record = arKeyChain.get(i);
            if (record.m_key.parentId.compareTo(_record.m_key.serverId) == 0) {
                return 1 + findDepth(_record, arKeyChain);
            }
        }
        Log.d("..........", String.format("findDepth %d", nDepth));
        return nDepth;
    }

    /**
     * Loads cached records of type nIntentType & 3 from the application table and shows them.
     * Returns true only when the table exists and holds at least one record; resetLoad then
     * requests from the highest cached sync key instead of from 0.
     */
    private boolean WorkgroupList() {
        GlobalVelrirel theApp = (GlobalVelrirel) getActivity().getApplicationContext();
        Log.d("..........", String.format("GetWithgroupRecord -> (%x) %s", nIntentType, "start"));
        if (theApp.workgroupTable != null) {
            ArrayList<Workgroup> arKeyChain = theApp.workgroupTable.GetWorkgroupList(nIntentType & 3);
            if (arKeyChain != null && arKeyChain.size() > 0) {
                boolean bResult = false;
                int nPosition = 0;

                // In tree mode the depth overload is chosen, but it passes the record to addRecord
                // before using depth or position, so only flat mode uses the plain overload.
                if ((nIntentType & 2) == 2) {
                    bResult = false;
                } else {
                    bResult = true;
                }

                for (Workgroup record : arKeyChain) {
                    // Long.parseLong throws NumberFormatException when a cached sync id is empty
                    // or not numeric.
                    long nSyncKey = Long.parseLong(record.szRecordSyncID);
                    if (nSyncKey > nRecordSyncKey) nRecordSyncKey = nSyncKey;
                    int nDepth = findDepth(record, arKeyChain);
                    Log.d("..........", String.format("GetWithgroupRecord -> %s -> %s -> DEPTH %d", record.szGroupName, bResult ? "true" : "false", nDepth));
                    if (bResult == true) {
                        ConferenceAdd(record);
                    } else {
                        ConferenceAdd(record, nDepth, nPosition);
                    }
                    nPosition++;
                }
                return true;
            }
        }
        return false;
    }

    /*------------------------*
     *   TREE     MANAGE      *
     *------------------------*/
    private TreeNode CreateFileNode(Workgroup record) {
        // The record is the node's value; TreeNodeViewHolder labels it with its group name.
        TreeNode fileNode = new TreeNode(record);
        // Each node gets its own holder instance, bound to the current activity.
        fileNode.setViewHolder(new TreeNodeViewHolder(getActivity()));
        return fileNode;
    }

    /**
     * Returns the node whose record id equals record's parentId, searching depth-first from
     * rootNode itself, or null when nothing matches. Two empty ids also count as a match. Every
     * visited node must hold a Workgroup as its value, as CreateFileNode sets it.
     */
    private TreeNode GetParentTreeNode(Workgroup record, TreeNode rootNode) {
        TreeNode resultParentNode = null;

        Workgroup rootValue = (Workgroup) rootNode.getValue();

        Log.d("..........", String.format("RECORD START (%s) (%s) -> (%s) (%s)", record.szGroupName, rootValue.szGroupName, record.m_key.parentId, rootValue.m_key.serverId));
        if (StringUtils.isEqualOrBothEmpty(record.m_key.parentId, rootValue.m_key.serverId)) {
            Log.d("..........", String.format("RECORD COMPARE %s -> %s %s", record.szGroupName, record.m_key.parentId, rootValue.m_key.serverId));
            resultParentNode = rootNode;
        } else {
            for (TreeNode fileNode : rootNode.getChildren()) {
                Workgroup value = (Workgroup) fileNode.getValue();
                Log.d("..........", String.format("RECORD FIND %s %s -> %s %s", record.szGroupName, value.szGroupName, record.m_key.parentId, value.m_key.serverId));
                if (StringUtils.isEqualOrBothEmpty(record.m_key.parentId, value.m_key.serverId)) {
                    Log.d("..........", String.format("RECORD EQUAL %s -> %s %s", record.szGroupName, record.m_key.parentId, value.m_key.serverId));
                    resultParentNode = fileNode;
                    break;
                } else {
                    // Nodes without a children list are skipped; any other node is searched
                    // recursively, and the first match found ends the loop.
                    if (fileNode.getChildren() == null) continue;

                    resultParentNode = GetParentTreeNode(record, fileNode);
                    if (resultParentNode != null) break;
                }
            }
        }

        return resultParentNode;
    }

    /**
     * The search starts at each top-level child, not at rootNode, because GetParentTreeNode reads
     * the start node's value as a Workgroup. A record whose parent is not yet in the tree is added
     * at the top level, so records must arrive parent first to nest.
     */
    private void addRecord(Workgroup record) {
        TreeNode resultRecord = null;
        for (TreeNode fileNode : rootNode.getChildren()) {
            resultRecord = GetParentTreeNode(record, fileNode);
            if (resultRecord != null) break;
        }


        if (resultRecord != null) {
            TreeNode addNode = CreateFileNode(record);
            Log.d("........", String.format("ADD RECORD: (%d) %s", rootNode.getChildren().size(), record.szGroupName));
            resultRecord.addChild(addNode);
        } else {
            TreeNode addNode = CreateFileNode(record);
            Log.d("........", String.format("ADD RECORD TOOR : (%d) %s", rootNode.getChildren().size(), record.szGroupName));
            rootNode.addChild(addNode);
        }
        // Tree-mode records update the highest sync key here, because WorkgroupAdd returns early
        // in tree mode before its own update.
        long nSyncKey = Long.parseLong(record.szRecordSyncID);
        if (nSyncKey > nRecordSyncKey) nRecordSyncKey = nSyncKey;
    }

    @Override
    public void onClick(TreeNode treeNode, Object object) {
        // The node value is the Workgroup that CreateFileNode stored.
        Workgroup record = (Workgroup) treeNode.getValue();
        navigateWorkgroup(record);
    }
    /*-------------------*
     * CONFERENCE METHOD *
     *-------------------*/

    private int getDrawableId(int type) {
        // Only the DirectoryMode ordinal gets the directory icon; any other value, including
        // unknown ones, gets the workgroup icon.
        if (type == FolderMode.DirectoryMode.ordinal()) {
            return R.drawable.icon_blue_directory;
        } else {
            return R.drawable.icon_blue_workgroup;
        }
    }

    /**
     * Maps a FolderVisibility ordinal to its title string and returns null for any other value.
     */
    private String getConferenceModeString(int nMode) {
        String szMode = null;
        if (nMode == FolderVisibility.None.ordinal()) {
            szMode = getActivity().getString(R.string.TITLE_NONE_MODE);
        } else if (nMode == FolderVisibility.Private.ordinal()) {
            szMode = getActivity().getString(R.string.TITLE_PRIVATE_MODE);
        } else if (nMode == FolderVisibility.Public.ordinal()) {
            szMode = getActivity().getString(R.string.TITLE_PUBLIC_MODE);
        } else if (nMode == FolderVisibility.Protected.ordinal()) {
            szMode = getActivity().getString(R.string.TITLE_PROTECTED_MODE);
        } else if (nMode == FolderVisibility.Secrete.ordinal()) {
            szMode = getActivity().getString(R.string.TITLE_SECRETE_MODE);
        }

        return szMode;
    }

    /**
     * Parses the lookup id into a FolderKey and rebuilds a GENERIC conference id from its numeric
     * serverId; list rows are matched against this rebuilt id. A non-numeric serverId makes
     * Long.parseLong throw.
     */
    private String getExtractServerId(String szLookupId) {
        FolderKey key = RestSyncClient.GetFolderKey(szLookupId);
        return RestSyncClient.GetConferenceId(FolderType.GENERIC.ordinal(), Long.parseLong(key.serverId));
    }

    /**
     * Returns the first row whose record serverId equals szSourceId exactly, or -1 for an empty id
     * or no match.
     */
    private int getItemPosition(String szSourceId) {
        if (StringUtils.isEmpty(szSourceId)) return -1;

        int nPosition = -1;
        for (int i = 0; i < recordAdapter.getCount(); i++) {
            CellTemplate item = recordAdapter.getItem(i);
            Workgroup key = (Workgroup) item.getTag();
            Log.d("..........", String.format("UPDATE POSITION %s - %s", key.m_key.serverId, szSourceId));
            if (key.m_key.serverId.compareTo(szSourceId) == 0) {
                nPosition = i;
                break;
            }
        }

        return nPosition;
    }

    private void ClearList() {
        // Notification is on so that clear refreshes the list at once, then off so that later adds
        // and inserts wait for an explicit notifyDataSetChanged.
        recordAdapter.setNotifyOnChange(true);
        recordAdapter.clear();
        recordAdapter.setNotifyOnChange(false);
    }

    /**
     * Stores the record in the application table under type nIntentType & 3 and gives it the next
     * default color; colorPosition advances on every stored record. Returns false only when
     * addWorkgroup reports 0 or less; in tree mode, or with no table, it returns true and stores
     * nothing.
     */
    private boolean WorkgroupAdd(Workgroup workgroup) {
        if (IsHierarch() == true) return true;

        Log.d("..........", String.format("GetWithgroupRecord WorkgroupAdd -> %s", workgroup.szPathName));
        Log.d("..........", String.format("GetWithgroupRecord WorkgroupAdd -> %s", workgroup.szGroupName));
        boolean bResult = true;

        GlobalVelrirel theApp = (GlobalVelrirel) getActivity().getApplicationContext();
        if (theApp.workgroupTable != null) {
            int nType = nIntentType & 3;
            long nSyncKey = Long.parseLong(workgroup.szRecordSyncID);
            if (nSyncKey > nRecordSyncKey) nRecordSyncKey = nSyncKey;

            workgroup.nColor = theApp.getDefaultColor(theApp.colorPosition++);

            if (theApp.workgroupTable.addWorkgroup(workgroup, nType) <= 0) {
                bResult = false;
            }
        }

        return bResult;
    }

    /**
     * Flat-mode append: DirectoryMode records are left out of the list, and service type 0 gets
     * the contacts icon in place of the mode icon. The record goes in the cell tag, which the
     * lookup and click methods cast back.
     */
    private void ConferenceAdd(Workgroup workgroup) {
        if (IsHierarch()) {
            addRecord(workgroup);
            return;
        }

        if (workgroup.nConferenceType == FolderMode.DirectoryMode.ordinal()) return;

        String szTopPath = GlobalVelrirel.getStorageFilename("default");
        Context context = getView().getContext();

        CellTemplate cell;

        if (workgroup.nServiceType == 0) {
            cell = new TeamworkItem(workgroup.szGroupName,
                    getConferenceModeString(workgroup.nAccessMode),
                    R.drawable.contacts_blue, R.drawable.gray_indicator);
        } else {
            cell = new TeamworkItem(workgroup.szGroupName,
                    getConferenceModeString(workgroup.nAccessMode),
                    getDrawableId(workgroup.nConferenceType), R.drawable.gray_indicator);
        }
        cell.setTag(workgroup);

        recordAdapter.add(cell);
    }

    /**
     * Unlike the plain overload, this one does not skip DirectoryMode records, and it places the
     * row right after the parent's last child row. If the parent is not shown yet, the row is
     * appended.
     */
    private void ConferenceAdd(Workgroup workgroup, int nDepth, int nPosition) {
        if (IsHierarch()) {
            addRecord(workgroup);
            return;
        }

        String szTopPath = GlobalVelrirel.getStorageFilename("default");
        Context context = getView().getContext();

        CellTemplate cell;

        if (workgroup.nServiceType == 0) {
            cell = new TeamworkItem(workgroup.szGroupName,
                    getConferenceModeString(workgroup.nAccessMode),
                    R.drawable.contacts_blue, R.drawable.gray_indicator, nDepth);
        } else {
            cell = new TeamworkItem(workgroup.szGroupName,
                    getConferenceModeString(workgroup.nAccessMode),
                    getDrawableId(workgroup.nConferenceType), R.drawable.gray_indicator, nDepth);
        }
        cell.setTag(workgroup);

        int nParentPosition = getParentPosition(workgroup.m_key.parentId);
        if (nParentPosition >= 0) {
            recordAdapter.insert(cell, nParentPosition + 1);
        } else {
            recordAdapter.add(cell);
        }
    }

    /**
     * A serverId whose numeric part is 0 is deleted from the table by nSequence alone, and the
     * list is left unchanged. Otherwise the rebuilt id is deleted from the table, its first match
     * is removed from m_ArrayConference, and its row is removed. Tree nodes are not touched.
     */
    private void ConferenceDelete(Workgroup workgroup) {
        if (StringUtils.isEmpty(workgroup.m_key.serverId)) return;

        GlobalVelrirel theApp = (GlobalVelrirel) getActivity().getApplicationContext();

        FolderKey key = RestSyncClient.GetFolderKey(workgroup.m_key.serverId);
        if (Long.parseLong(key.serverId) == 0) {
            theApp.workgroupTable.deleteWorkgroup(workgroup.nSequence);
            return;
        }
        String szServerId = getExtractServerId(workgroup.m_key.serverId);

        Log.d("************", String.format("....ConferenceDelete DELETE %s", szServerId));
        theApp.workgroupTable.deleteWorkgroup(szServerId);

        for (int i = 0; i < theApp.workgroupTable.m_ArrayConference.size(); i++) {
            Log.d("************", String.format("....ConferenceDelete DELETE %s -> %s", szServerId, theApp.workgroupTable.m_ArrayConference.get(i).m_key.serverId));
            if (szServerId.compareTo(theApp.workgroupTable.m_ArrayConference.get(i).m_key.serverId) == 0) {
                Log.d("************", String.format("....DELETE %s", theApp.workgroupTable.m_ArrayConference.get(i).m_key.serverId));
                theApp.workgroupTable.m_ArrayConference.remove(i);
                break;
            }
        }

        int nPosition = getItemPosition(szServerId);
        if (nPosition >= 0) {
            TeamworkItem item = (TeamworkItem) recordAdapter.getItem(nPosition);
            recordAdapter.remove(item);
        }
        Log.d("************", String.format("....ConferenceDelete DELETE %d", nPosition));
    }

    /**
     * Same cell building as the flat ConferenceAdd, but at a given index; ConferenceResult passes
     * 0 so a created record shows first.
     */
    private void ConferenceInsert(Workgroup workgroup, int nPosition) {
        if (IsHierarch()) {
            addRecord(workgroup);
            return;
        }

        if (workgroup.nConferenceType == FolderMode.DirectoryMode.ordinal()) return;

        String szTopPath = GlobalVelrirel.getStorageFilename("default");
        Context context = getView().getContext();

        CellTemplate cell;

        if (workgroup.nServiceType == 0) {
            cell = new TeamworkItem(workgroup.szGroupName,
                    getConferenceModeString(workgroup.nAccessMode),
                    R.drawable.contacts_blue, R.drawable.gray_indicator);
        } else {
            cell = new TeamworkItem(workgroup.szGroupName,
                    getConferenceModeString(workgroup.nAccessMode),
                    getDrawableId(workgroup.nConferenceType), R.drawable.gray_indicator);
        }
        cell.setTag(workgroup);

        recordAdapter.insert(cell, nPosition);
    }

    /**
     * Replaces the matching m_ArrayConference entry at the same index, then rewrites the shown
     * cell: new name, an icon chosen only by service type, counters cleared and depth reset to 0.
     */
    private void ConferenceModify(Workgroup workgroup) {
        if (StringUtils.isEmpty(workgroup.m_key.serverId)) return;
        String szServerId = getExtractServerId(workgroup.m_key.serverId);
        GlobalVelrirel theApp = (GlobalVelrirel) getActivity().getApplicationContext();
        for (int i = 0; i < theApp.workgroupTable.m_ArrayConference.size(); i++) {
            if (szServerId.compareTo(theApp.workgroupTable.m_ArrayConference.get(i).m_key.serverId) == 0) {
                theApp.workgroupTable.m_ArrayConference.remove(i);
                theApp.workgroupTable.m_ArrayConference.add(i, workgroup);
                break;
            }
        }

        int nPosition = getItemPosition(szServerId);
        if (nPosition >= 0) {
            TeamworkItem item = (TeamworkItem) recordAdapter.getItem(nPosition);

            // The rename happens inside this log argument, so removing or moving the log call
            // would also drop the name change.
            Log.d("..........", String.format("UPDATE POSITION %s", item.text = workgroup.szGroupName));
            item.drawableId = (workgroup.nServiceType == 0) ? R.drawable.contacts_blue : R.drawable.icon_blue_workgroup;
            item.bulletin = item.schedule = item.poll = 0;
            item.depth = 0;

            // A view built from the updated item; the visible list shows the change once the
            // adapter is notified, as ConferenceResult does.
            TeamworkItemView itemView = (TeamworkItemView) recordAdapter.getView(nPosition, null, null);
            if (itemView != null) {
                itemView.setObject(item);
                itemView.setTag(workgroup);
            }
        }
        Log.d("..........", String.format("UPDATE POSITION %d", nPosition));
    }

    /**
     * Same as the one-argument ConferenceModify, except the row keeps the given indent depth
     * instead of 0.
     */
    private void ConferenceModify(Workgroup workgroup, int nDepth) {
        if (StringUtils.isEmpty(workgroup.m_key.serverId)) return;
        String szServerId = getExtractServerId(workgroup.m_key.serverId);
        GlobalVelrirel theApp = (GlobalVelrirel) getActivity().getApplicationContext();
        for (int i = 0; i < theApp.workgroupTable.m_ArrayConference.size(); i++) {
            if (szServerId.compareTo(theApp.workgroupTable.m_ArrayConference.get(i).m_key.serverId) == 0) {
                theApp.workgroupTable.m_ArrayConference.remove(i);
                theApp.workgroupTable.m_ArrayConference.add(i, workgroup);
                break;
            }
        }

        int nPosition = getItemPosition(szServerId);
        if (nPosition >= 0) {
            TeamworkItem item = (TeamworkItem) recordAdapter.getItem(nPosition);

            item.text = workgroup.szGroupName;
            item.drawableId = (workgroup.nServiceType == 0) ? R.drawable.contacts_blue : R.drawable.icon_blue_workgroup;
            item.bulletin = item.schedule = item.poll = 0;
            item.depth = nDepth;

            Log.d("..........", String.format("1UPDATE POSITION %d", nPosition));

            TeamworkItemView itemView = (TeamworkItemView) recordAdapter.getView(nPosition, null, null);
            if (itemView != null) {
                itemView.setObject(item);
                itemView.setTag(workgroup);

                Log.d("..........", String.format("2UPDATE POSITION %d", nPosition));
            }
        }
    }

    /**
     * Takes the one pending GENERIC record from the shared RestDataSync and applies it by its sync
     * action: create inserts at the top, update modifies, delete removes. It is then cleared so it
     * is not applied twice; any other action is cleared without a change.
     */
    public void ConferenceResult() {
        Log.d("...............", String.format("1.ConferenceResult %d %d", 1, 0));
        GlobalVelrirel theApp = (GlobalVelrirel) getActivity().getApplicationContext();

        Workgroup workgroup = (Workgroup) CommonVariables.RestDataSync.GetRecord(FolderType.GENERIC);
        Log.d("...............", String.format("2.ConferenceResult %d %d", 1, 0));
        if (workgroup != null) {
            Log.d("...............", String.format("3.ConferenceResult %d %d", 1, CommonVariables.RestDataSync.getSyncType().ordinal()));
            if (CommonVariables.RestDataSync.getSyncType() == SyncAction.SYNC_CREATE) {
                ConferenceInsert(workgroup, 0);
                recordAdapter.notifyDataSetChanged();
            } else if (CommonVariables.RestDataSync.getSyncType() == SyncAction.SYNC_UPDATE) {
                ConferenceModify(workgroup);
                recordAdapter.notifyDataSetChanged();
            } else if (CommonVariables.RestDataSync.getSyncType() == SyncAction.SYNC_DELETE) {
                ConferenceDelete(workgroup);
                recordAdapter.notifyDataSetChanged();
            }
            CommonVariables.RestDataSync.Clear();
        }
    }

    /**
     * Created without a Looper, so it binds to the thread that builds the fragment;
     * WorkgroupSearch sends its results here and they run on that thread. A what of 0 ends a
     * search, 1 turns notification on, 2 carries one record in obj, and negative values are
     * errors.
     */
    Handler mAfterDown = new Handler() {
        public void handleMessage(Message msg) {
            int nResultCode = 0;

            switch (msg.what) {
                case 0:
                    if (restSearch != null) {
                        if (restSearch.isAlive() == true) {
                            restSearch.interrupt();
                        }
                    }
                    if (mainCallback != null) {
                        nResultCode = restSearch.GetResponseCode();
                        // HTTP-style codes of 401 and above are reported as -1, anything lower as
                        // 0; for example 404 gives -1 and 200 gives 0.
                        mainCallback.connectStatus(nResultCode >= 401 ? -1 : msg.what, nIntentType);
                    }

                    recordAdapter.setNotifyOnChange(false);
                    // After a search completes, the tree is fully expanded so nested records are
                    // visible without tapping.
                    tView.expandAll();

                    break;

                case 1:
                    // Turning notification on makes each later add, insert or remove refresh the
                    // list at once.
                    recordAdapter.setNotifyOnChange(true);
                    if (mainCallback != null)
                        mainCallback.connectStatus(msg.what, nIntentType);
                    break;

                case 2:
                    Workgroup workgroup = (Workgroup) msg.obj;
                    Log.d("..........", String.format("RECORD GROUP (%s) %s %s", workgroup.szGroupName, workgroup.m_key.serverId, workgroup.m_key.parentId));
                    Log.d("..........", String.format("GetWithgroupRecord WorkgroupAdd -> %d %d -> %d", msg.arg1, SyncAction.SYNC_DELETE.ordinal(), workgroup.m_key.status));

                    // arg1 holds a SyncAction ordinal. A delete is applied only when the record's
                    // status is 1; any other action stores the record, then updates its row if one
                    // exists or appends a new one.
                    if (msg.arg1 == SyncAction.SYNC_DELETE.ordinal()) {
                        if (workgroup.m_key.status == 1) {
                            ConferenceDelete(workgroup);
                        }
                    } else {
                        if (WorkgroupAdd(workgroup) == true) {
                            if (getItemPosition(workgroup.m_key.serverId) >= 0) {
                                ConferenceModify(workgroup);
                            } else {
                                ConferenceAdd(workgroup);
                            }
                        }
                    }
                    break;

                default:
                    // negative codes are passed on to the callback
                    if (msg.what < 0 && mainCallback != null)
                        mainCallback.connectStatus(msg.what, nIntentType);
                    break;
            }
        }
    };

    /**
     * Tree mode is bit 2 alone; 0x42 is tree mode, while 0x41 and the default 0x40 are flat.
     */
    private boolean IsHierarch() {
        return ((nIntentType & 2) == 2);
    }

    /********************
     * PUBLIC INTERFACE *
     ********************/

    public void SetLoad(boolean value) {
        bLoaded = value;
    }

    /**
     * Switches type, clears rows and the sync key, shows the tree or the list, then loads.
     * rootNode is not cleared, so in tree mode a non-empty tree is kept and no request is sent; an
     * empty tree requests from key 0. In flat mode cached rows come first, then a request from the
     * highest cached key. containerView must already be set.
     */
    public void resetLoad(int nType) {
        nIntentType = nType;
        nRecordSyncKey = 0;
        recordAdapter.clear();
        recordAdapter.notifyDataSetChanged();

        if (IsHierarch()) {
            containerView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            containerView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }

        if (IsHierarch()) {
            if (rootNode.getChildren().size() != 0) return;
            RestNextRequset(nRecordSyncKey);
        } else {
            if (!WorkgroupList()) {
                RestNextRequset(0);
            } else {
                RestNextRequset(nRecordSyncKey);
            }
        }
    }

    /**
     * A pending count above 0 with nonzero type bits resets the count and clears the rows before
     * reloading; for example pendingCount 3 with type 0x41 (& 3 = 1) reloads. Without that,
     * bLoaded true only refreshes and returns, and anything else reloads.
     */
    public void InitialLoad() {
        GlobalVelrirel theApp = (GlobalVelrirel) getActivity().getApplicationContext();
        if (theApp.pendingCount > 0 &&
                (nIntentType & 3) != 0) {
            theApp.pendingCount = 0;
            recordAdapter.clear();
            recordAdapter.notifyDataSetChanged();
        } else {
            if (bLoaded == true) {
                recordAdapter.notifyDataSetChanged();
                return;
            }
        }

        resetLoad(nIntentType);
    }

    /**
     * Bit 0x80 suppresses the request entirely. Each call creates a new WorkgroupSearch and
     * replaces restSearch, so onDestroy and the handler see only the latest one. The collection id
     * is built from the GENERIC type and nIntentType & 3, and the body is the decimal sync key,
     * for example "1520".
     */
    public void RestNextRequset(long nSyncKey) {
        if ((nIntentType & 0x80) != 0) return;

        GlobalVelrirel theApp = (GlobalVelrirel) getActivity().getApplicationContext();

        restSearch = new WorkgroupSearch(mAfterDown);
        restSearch.SetConnectPoint(theApp.GetServiceLoginInfo("Workgroup", bInternal));
        String szServerId = RestSyncClient.GetConferenceId(FolderType.GENERIC.ordinal(), (nIntentType & 3));
        restSearch.SetCollectionId(szServerId);
        String szRequest = restSearch.GetConnectUrl("Search");
        String szContent = String.format("%d", nSyncKey);
        restSearch.PostSearch(szRequest, 0, szContent, false);
    }

    /**
     * Same as setBundle: sets the type bits and the callback, to be used on the next load.
     */
    public void InitialManagement(int nType, SyncListener parent) {
        nIntentType = nType;
        mainCallback = parent;
    }

    public int getCollaborationType() {
        return nIntentType;
    }

    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Row items are TeamworkItem cells whose tag is the Workgroup set when the cell was built.
        selectItem = (TeamworkItem) l.getAdapter().getItem(position);
        selectView = v;
        Workgroup workgroup = (Workgroup) selectItem.getTag();
        navigateWorkgroup(workgroup);
    }

    /**
     * Order of choice: the callback first, then the editor for 0x40, then returning NAME and ID
     * and finishing for 4, and otherwise the member viewer. The mask ~0x13 clears bits 0x10, 0x2
     * and 0x1, so 0x47 becomes 0x44. The request codes are 0 for the editor and 4 for the viewer.
     */
    private void navigateWorkgroup(Workgroup workgroup) {
        Intent intent;

        Log.d("..........", String.format("CLICK %x %x -> %s", nIntentType, 4, mainCallback == null ? "null" : "not null"));
        if (mainCallback != null) {
            mainCallback.ResponseRecord(workgroup, nIntentType & ~0x13);
        } else {
            if ((nIntentType & 0x40) != 0) {
                intent = new Intent(getActivity(), WithgroupEditor.class);
                intent.putExtra("ID", workgroup.m_key.serverId);
                intent.putExtra("bundle", new WorkgroupParcelable(nIntentType, workgroup));
                startActivityForResult(intent, 0);
            } else if ((nIntentType & 4) != 0) {
                intent = new Intent();
                intent.putExtra("NAME", workgroup.szGroupName);
                intent.putExtra("ID", workgroup.m_key.serverId);
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            } else {
                intent = new Intent(getActivity(), MemberListViewer.class);
                intent.putExtra("bundle", new WorkgroupParcelable(nIntentType & ~0x13, workgroup));
                startActivityForResult(intent, 4);
            }
        }
    }

    /**
     * Forwards the adapter callback to onListItemClick, since a Fragment gets no list-click hook
     * of its own.
     */
    private AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> l, View v, int position, long id) {
            onListItemClick((ListView) l, v, position, id);
        }
    };

    /**
     * Same add loop as WorkgroupList for an already loaded list, but it reads no table and does
     * not update nRecordSyncKey.
     */
    private void setConference(ArrayList<Workgroup> arKeyChain) {
        boolean bResult = false;

        if ((nIntentType & 2) == 2) {
            bResult = false;
        } else {
            bResult = true;
        }
        int nPosition = 0;

        for (Workgroup record : arKeyChain) {
            int nDepth = findDepth(record, arKeyChain);

            if (bResult == true) {
                ConferenceAdd(record);
            } else {
                ConferenceAdd(record, nDepth, nPosition);
            }
            nPosition++;
        }
    }
}
