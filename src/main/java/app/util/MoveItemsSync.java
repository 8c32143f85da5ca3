/*
 * Queues item moves between folders, serializes them as a MoveItems XML request and interprets the
 * server's reply through the RestSyncClient hooks it overrides. Callers add MoveRecords with
 * addMove, then toXml builds the body from the queue. ResponseInterpret checks the top-level
 * status and passes every Response element, parsed by GetRecord, to TransactionRecord as an
 * existing item. ResponseRecordStatus instead reports one status per queued move and then empties
 * the queue. Reset also empties it, so the moves list is the state shared by building and
 * answering a request.
 */
package app.util;

import android.os.Handler;
import android.text.TextUtils;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import app.service.contact.FolderType;

public class MoveItemsSync extends RestSyncClient {

    /**
     * Server status codes are matched against ordinal(), so the order is the protocol: SUCCESS is
     * 1 and FAILED_OCCURED is 5. Reordering changes the meaning.
     */
    enum ResponseStatus { NONE, 
          SUCCESS, 
          INVALID_COLLECTIONID, 
          INVALID_DESTINATIONID,
          INVALID_SAMEITEM,
          FAILED_OCCURED,
          EXISTS_DESTINATION,
          LOCKED_ITEM};

          
          public ArrayList<MoveRecord> moves;
          
          public MoveItemsSync(Handler handler) {
              super(handler);        
              SetCollectionId("");
              moves = new ArrayList<MoveRecord>();
          }

          private void ResponseRecords(Element xml, int nItems ) {
              if (xml == null) return;

              Element e = null;
              NodeList nodes = xml.getElementsByTagName("Response");

              for (int i=0; i<nodes.getLength(); i++) {
                  e = ((Element)nodes.item(i));
                  SyncRecord record = GetRecord(e);

                  TransactionRecord(record, SyncAction.SYNC_EXISTS);
              }
          }
          
          /**
           * Searches the Response elements of the stored xmlResponse for the matching SrcMsgId and
           * returns that status. No match gives FAILED_OCCURED (5).
           */
          private int findStatus(String serverId, Element xml) {
              if (xml == null) return(ResponseStatus.FAILED_OCCURED.ordinal());

              Element e = null;
              NodeList nodes = xmlResponse.getElementsByTagName("Response");

              for (int i=0; i<nodes.getLength(); i++) {
                  e = ((Element)nodes.item(i));
                  SyncRecord record = GetRecord(e);

                  if ((record != null) && (record.m_key.serverId.compareTo(serverId) == 0))
                      return(record.m_key.status);
              }
              return(ResponseStatus.FAILED_OCCURED.ordinal());
          }       
          
          /**
           * Copies SrcMsgId, SrcFldId, DstFldId and Status into a new MoveRecord. A missing
           * element leaves that field at its default.
           */
          @Override
          protected SyncRecord GetRecord(Element xml) {
              MoveRecord record = new MoveRecord();
              Element e = null;

              e = GetElement(xml, "SrcMsgId");
              if (e != null) record.m_key.serverId = GetElementValue(e);

              e = GetElement(xml, "SrcFldId");
              if (e != null) record.srcFolderId = GetElementValue(e);

              e = GetElement(xml, "DstFldId");
              if (e != null) record.dstFolderId = GetElementValue(e);

              e = GetElement(xml, "Status");
              if (e != null) record.m_key.status = GetElementInteger(e, 0);

              return record;
          }
          
          @Override
          public void Reset() {
              super.Reset();
              moves.clear();
          }

          @Override
          protected void ResponseInterpret() {
              if (xmlResponse == null) return;

              Element e = GetElement(xmlResponse, "Status");

              // An absent Status element is treated as success. Any other code stops before
              // records are read.
              m_nStatus = (e != null) ? GetElementInteger(e, 0) : ResponseStatus.SUCCESS.ordinal();
              if (m_nStatus != ResponseStatus.SUCCESS.ordinal()) return;

              NodeList sync = xmlResponse.getElementsByTagName("MoveItems");
              for (int i=0; i<sync.getLength(); i++) {
                  Element ee = ((Element)sync.item(i));

                  ResponseRecords( ee, m_nIndex );
              }
          }
          
          @Override
          protected void ResponseRecordStatus(Element xml) {
              if (xml == null) return;

              SyncRecord record = null;
              int status = ResponseStatus.FAILED_OCCURED.ordinal();
              Element e = null;

              e = GetElement(xml, "Status");
              if (e != null) status = GetElementInteger(e, 0);
              
              String serverId = "";
              e = GetElement(xml, "SrcMsgId");
              if (e != null) serverId = GetElementValue(e);

              // Each queued move gets its own record, typed USER_GENERIC, keyed by its server id,
              // with its status looked up in the reply.
              for (int i=0; i<moves.size(); i++) {
                  record = new SyncRecord();
                  record.m_key.type = FolderType.USER_GENERIC.ordinal();
                  record.m_key.serverId = moves.get(i).m_key.serverId;
                  
                  record.m_key.status = findStatus(record.m_key.serverId, xml);

                  TransactionRecord(record, m_nActionSync);
              }
              // Clearing here keeps a later reply from reporting these moves again.
              moves.clear();
          }
          
          public void addMove(MoveRecord moverecord) {
              moves.add(moverecord);
          }
          
          // escapes XML special characters; null stays null
          private static String escapeXml(String value) {
              return value == null ? null : TextUtils.htmlEncode(value);
          }
          
          /**
           * A null id survives escapeXml and is appended as the text "null" by string
           * concatenation.
           */
          public String moveToXml(MoveRecord record)
          {
              String ret = "";
              ret += "<Move>";
              ret += "<SrcMsgId>";
              ret += escapeXml(record.m_key.serverId);
              ret += "</SrcMsgId>";
              ret += "<SrcFldId>";
              ret += escapeXml(record.srcFolderId);
              ret += "</SrcFldId>";
              ret += "<DstFldId>";
              ret += escapeXml(record.dstFolderId);
              ret += "</DstFldId>";
              ret += "</Move>";

              return ret;
          }

          /**
           * Example: one move with ids 7, 1 and 2 gives <?xml
           * version="1.0"?><MoveItems><Move><SrcMsgId>7</SrcMsgId><SrcFldId>1</SrcFldId><DstFldId>2</DstFldId></Move></MoveItems>.
           */
          public String toXml()
          {
              String ret = "";

              ret += "<?xml version=\"1.0\"?>";
              ret += "<MoveItems>";

              for (int i=0; i<moves.size(); i++)
                  ret += moveToXml(moves.get(i));

              ret += "</MoveItems>";

              return ret;
          }

}
