/*
 * Groups the FileData entries of one data folder in a map keyed by data name, together with the
 * listener id of the connected remote node and the backup root folder. The constructor registers a
 * fixed set of entries, and callers reach them through getFileMap, which returns the live map.
 * startBackup creates the backup root and starts a backup for each entry that has a file name.
 * initFiles resets the entries and the listener id for a new connection.
 */
package alnevel.mulka2.network;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * フォルダデータを表すクラス<br>
 * ファイルの種別ごとにファイルデータをマップで保持する<br>
 *
 */
public class FolderData implements Serializable {
    // 接続先リモートノードのリスナID
    private String remoteNodeListenerId;

    // ファイルデータマップ
    private Map<String, FileData> fileMap = new HashMap<String, FileData>();

    // バックアップルートフォルダ
    private String backupFolderName;

    // 定数
    public static final String DATA_NAME_OPTIONS = "OPTIONS";
    public static final String DATA_NAME_LOCK = "LOCK";
    public static final String DATA_NAME_NETWORK_LOG = "NETWORK-LOG";

    public static final String DATA_NAME_EVENT = "EVENT";
    public static final String DATA_NAME_PERSONAL = "PERSONAL";

    public static final String DATA_NAME_CLASS = "CLASS";
    public static final String DATA_NAME_COURSE = "COURSE";
    public static final String DATA_NAME_STARTLIST = "STARTLIST";
    public static final String DATA_NAME_OPENLIST = "OPENLIST";
    public static final String DATA_NAME_INTERMEDIATE = "INTERMEDIATE";

    public static final String DATA_NAME_CHANGES = "CHANGES";
    public static final String DATA_NAME_OPERATIONS_LOG = "OPERATIONS-LOG";
    public static final String DATA_NAME_CHAT_LOG = "CHAT-LOG";

    public static final String DATA_NAME_RELAY_CLASS = "RELAY-CLASS";
    public static final String DATA_NAME_RELAY_TEAM = "RELAY-TEAM";

    public static final String FILE_NAME_OPTIONS = "Options.dat";
    public static final String FILE_NAME_NETWORK_LOG = "Network.log";

    public static final String FILE_NAME_EVENT = "Event.dat";
    public static final String FILE_NAME_PERSONAL = "Personal.dat";

    public static final String FILE_NAME_CLASS = "Class.dat";
    public static final String FILE_NAME_COURSE = "Course.dat";
    public static final String FILE_NAME_STARTLIST = "Startlist.dat";
    public static final String FILE_NAME_OPENLIST = "Openlist.dat";
    public static final String FILE_NAME_INTERMEDIATE = "Intermediate.dat";

    public static final String FILE_NAME_CHANGES = "Changes.dat";
    public static final String FILE_NAME_OPERATIONS_LOG = "Operations.log";
    public static final String FILE_NAME_CHAT_LOG = "Chat.log";

    public static final String FILE_NAME_RELAY_CLASS = "RelayClass.dat";
    public static final String FILE_NAME_RELAY_TEAM = "RelayTeam.dat";

    public static final String FILE_NAME_START_SLOT_PLAN = "StartPlan.dat";

    /**
     * コンストラクタ
     */
    public FolderData() {
        // An empty string, not null, marks that no node is connected; initFiles restores the same
        // value.
        remoteNodeListenerId = "";

        // Each entry is keyed by its own data name, so map keys and getDataName agree. None of the
        // entries registered here is an option file, so initFiles keeps them all.
        fileMap.put(DATA_NAME_OPTIONS, new FileData(DATA_NAME_OPTIONS, FILE_NAME_OPTIONS, false, false));

        fileMap.put(DATA_NAME_EVENT, new FileData(DATA_NAME_EVENT, FILE_NAME_EVENT, false, false));
        fileMap.put(DATA_NAME_PERSONAL, new FileData(DATA_NAME_PERSONAL, FILE_NAME_PERSONAL, false, false));

        fileMap.put(DATA_NAME_COURSE, new FileData(DATA_NAME_COURSE, FILE_NAME_COURSE, false, false));
        fileMap.put(DATA_NAME_INTERMEDIATE, new FileData(DATA_NAME_INTERMEDIATE, FILE_NAME_INTERMEDIATE, false, false));
        fileMap.put(DATA_NAME_CLASS, new FileData(DATA_NAME_CLASS, FILE_NAME_CLASS, false, false));
        fileMap.put(DATA_NAME_STARTLIST, new FileData(DATA_NAME_STARTLIST, FILE_NAME_STARTLIST, false, false));
        fileMap.put(DATA_NAME_OPENLIST, new FileData(DATA_NAME_OPENLIST, FILE_NAME_OPENLIST, false, false));

        fileMap.put(DATA_NAME_RELAY_CLASS, new FileData(DATA_NAME_RELAY_CLASS, FILE_NAME_RELAY_CLASS, false, false));
        fileMap.put(DATA_NAME_RELAY_TEAM, new FileData(DATA_NAME_RELAY_TEAM, FILE_NAME_RELAY_TEAM, false, false));

        fileMap.put(DATA_NAME_CHANGES, new FileData(DATA_NAME_CHANGES, FILE_NAME_CHANGES, false, false));
        fileMap.put(DATA_NAME_OPERATIONS_LOG, new FileData(DATA_NAME_OPERATIONS_LOG, FILE_NAME_OPERATIONS_LOG, false, false));
        fileMap.put(DATA_NAME_CHAT_LOG, new FileData(DATA_NAME_CHAT_LOG, FILE_NAME_CHAT_LOG, false, false));

        // The network log and the lock entry are the only system files registered here. The lock
        // entry has a null file name, so startBackup never gives it a backup file.
        fileMap.put(DATA_NAME_NETWORK_LOG, new FileData(DATA_NAME_NETWORK_LOG, FILE_NAME_NETWORK_LOG, true, false));
        fileMap.put(DATA_NAME_LOCK, new FileData(DATA_NAME_LOCK, null, true, false));
    }

    /**
     * リモートノードリスナIDを消去し、オプションファイル以外のファイルデータの内部データをクリアする
     */
    public void initFiles() {
        // Removing through the iterator is required; calling fileMap.remove inside this loop would
        // throw ConcurrentModificationException. Option-file entries, which can only have been put
        // in through getFileMap, are dropped. Every other entry keeps its names and flags but
        // loses its rows and its backup link, so startBackup must be called again to resume
        // backups.
        for (Iterator<FileData> files = this.fileMap.values().iterator(); files.hasNext();) {
            FileData file = files.next();
            if (file.isOptionFile()) {
                files.remove();
            } else {
                file.clear();
            }
        }

        this.remoteNodeListenerId = "";
    }

    /**
     * @return 接続先リモートノードのリスナID
     */
    public String getRemoteNodeListenerId() {
        return remoteNodeListenerId;
    }

    /**
     * 接続先リモートノードのリスナIDを設定する
     *
     * @param aListenerId リスナID
     */
    public void setRemoteNodeListenerId(String aListenerId) {
        remoteNodeListenerId = aListenerId;
    }

    /**
     * @return 保持しているファイルデータマップ
     */
    public Map<String, FileData> getFileMap() {
        // The map itself is returned, not a copy, so additions and removals by callers change this
        // folder's contents.
        return fileMap;
    }

    /**
     * このフォルダデータに登録されたファイルデータをバックアップするフォルダを指定する
     *
     * @param aBackupFolder バックアップフォルダ名
     */
    public void startBackup(String aBackupFolder) {
        // 指定されたバックアップフォルダが存在しないときは作成する
        backupFolderName = aBackupFolder;
        // mkdirs also creates missing parent folders. Its result is not checked, so a failure only
        // shows up later as printed write errors in each FileData.
        File backupFolder = new File(backupFolderName);
        if (!backupFolder.exists()) {
            backupFolder.mkdirs();
        }

        // ファイルデータごとのバックアップを開始する
        for (FileData file : fileMap.values()) {
            // Entries without a file name, such as the lock entry, are skipped. Each other entry
            // overwrites its backup file with the rows it holds at this moment.
            if (file.getFileName() != null && !file.getFileName().equals("")) {
                file.startBackup(backupFolderName);
            }
        }
    }

    /**
     * @return バックアップファイルのルートフォルダ名
     */
    public String getBackupFolderName() {
        // Null until startBackup has been called.
        return backupFolderName;
    }
}
