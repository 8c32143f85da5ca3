package app.util;

public interface SyncListener {
	// 접속상태, 기타 메세지 보고
	void connectStatus(int nStatus, int recordCount);

	// fetch 조각 보고
	void ResponseRecord(SyncRecord response, int nItems);

}
