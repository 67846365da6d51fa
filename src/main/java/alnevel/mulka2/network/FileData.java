/*
 * Holds one synchronised data file as rows joined by "/mk2ld/" inside the inner SyncData, and
 * mirrors those rows to a UTF-16LE text backup on disk. Rows reach SyncData through setInitData,
 * appendData or renewData. appendData and renewData also write the backup, but only after
 * startBackup has set backupFile, and clear drops both the rows and the backup link. Readers get a
 * clone of SyncData, so later appends do not change what they hold. Row counts skip blank
 * segments, and getIncrementData uses the same rule, so a peer that already has N rows can be sent
 * just the rest.
 */
package alnevel.mulka2.network;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;

import alnevel.util.StringUtility;

/**
 * ネットワーク上でやりとりするデータを保持するクラス
 *
 */
public class FileData implements Serializable {
    // 定数
    private static final String LINE_DELIMITER = "/mk2ld/";

    /**
     * ネットワークを介して送信されたデータを保持するクラス
     *
     */
    public class SyncData implements Serializable, Cloneable {
        /** データ変更時に採番される実行バージョン番号 */
        private int version;

        /** データ行の内容をすべて連結したデータ文字列 */
        private StringBuilder data = new StringBuilder();

        /** データ行数 */
        private int rowSize;

        /**
         * コンストラクタ
         */
        public SyncData() {
            // -1 marks data that has never had a version; renewData adds one to it, so the first
            // full replacement gives version 0.
            version = -1;
            rowSize = 0;
        }

        /**
         * コンストラクタ
         *
         * @param aRenewData 初期データ文字列(データ部分の最初からデータ行の終端文字までの文字列)
         * @param aVersion 実行バージョン番号
         */
        public SyncData(String aRenewData, int aVersion) {
            version = aVersion;
            data.append(aRenewData);
            // rowSize counts only non-blank segments, so "a/mk2ld//mk2ld/b" gives 2.
            rowSize = countRowSize(aRenewData);
        }

        /**
         * データを設定する
         *
         * @param aInitData     初期データ文字列(データ部分の最初からデータ行の終端文字までの文字列)
         * @param aIncremental  インクリメンタル転送かどうか
         */
        public void setInitData(String aInitData, boolean aIncremental) {
            // In incremental mode the text is joined to the existing rows by a delimiter and the
            // whole buffer is recounted. Otherwise it is appended directly, with no delimiter, and
            // rowSize becomes the count of aInitData alone, which matches the buffer only when it
            // was empty before.
            if (aIncremental) {
                data.append(LINE_DELIMITER + aInitData);
                rowSize = countRowSize(data.toString());
            } else {
                data.append(aInitData);
                rowSize = countRowSize(aInitData);
            }
        }

        /**
         * バージョンを設定する
         *
         * @param aVersion 実行バージョン番号
         */
        public void setInitDataVersion(int aVersion) {
            version = aVersion;
        }

        /**
         * データ文字列を追加する
         *
         * @param aData データ文字列
         */
        public void appendData(String aData) {
            // The delimiter goes in front of the new text, so a buffer that started empty begins
            // with "/mk2ld/", and that leading empty segment is not counted. rowSize grows by the
            // non-blank segments of aData only: 3 rows plus "x/mk2ld/y" gives 5.
            data.append(LINE_DELIMITER + aData);
            rowSize += countRowSize(aData);
        }

        /**
         * クローンを返す
         *
         * @return このインスタンスのクローン
         */
        @Override
        public SyncData clone() {
            SyncData another = new SyncData();

            another.data.append(this.data);
            another.version = this.version;
            // rowSize is recounted from the copied text instead of being copied, so the clone's
            // count always follows the counting rule over its own buffer.
            another.rowSize = countRowSize(another.data.toString());

            return another;
        }

        /**
         * 有効な行を数える
         *
         * @param aData データ文字列
         * @return 有効な行数(空行と空文字列以外の行)
         */
        private int countRowSize(String aData) {
            int ret = 0;
            // String.split takes a regular expression; the delimiter has no special characters, so
            // it matches literally, and trailing empty segments are dropped. Segments that are
            // only whitespace count as blank: "a/mk2ld/ /mk2ld/b" gives 2.
            for (String line : aData.split(LINE_DELIMITER)) {
                if (!line.trim().equals("")) {
                    ret++;
                }
            }

            return ret;
        }

        /** @return 実行バージョン番号 */
        public int getVersion() {
            return version;
        }

        /** @return データ行数 */
        public int getRowSize() {
            return rowSize;
        }

        /**
         * 編成データを返す
         *
         * @return 編成データ
         */
        public String getData() {
            return data.toString();
        }

        /**
         * 編成データをデータ行単位に分割して返す
         *
         * @return 編成データのデータ行単位分割配列
         */
        public String[] getDataLines() {
            // Unlike rowSize, this array keeps blank segments at the start and in the middle, so
            // its length can exceed getRowSize; callers must skip blank entries, as the backup
            // writers do.
            return data.toString().split(LINE_DELIMITER);
        }

        /**
         * 指定件数以降のデータを返す
         *
         * @param aExistsDataRows 既存データ行数
         * @return 追加分のデータ文字列
         */
        public String getIncrementData(int aExistsDataRows) {
            int delimiterLength = LINE_DELIMITER.length();
            int pos = 0;
            for (int i = 0; i < aExistsDataRows;) {
                // Each pass skips one delimiter-separated segment, and only a non-blank one counts
                // as a row, the same rule as rowSize. For "a/mk2ld/b/mk2ld/c" or
                // "/mk2ld/a/mk2ld/b/mk2ld/c" with 2 the result is "c". With 0 or less the whole
                // buffer is returned, and if there are too few rows the result is "".
                int end = data.indexOf(LINE_DELIMITER, pos);

                if (end == -1) {
                    return "";
                }

                if (!data.substring(pos, end).trim().equals("")) {
                    i++;
                }
                pos = end + delimiterLength;
            }

            return data.substring(pos);
        }

        /**
         * 指定件数以降のデータをデータ行単位に分割して配列で返す
         *
         * @param aExistsDataRows 既存データ行数
         * @return 追加のみ配列
         */
        public String[] getIncrementDataLines(int aExistsDataRows) {
            // With too few rows the increment is "", and splitting it yields an array holding one
            // empty string, not an empty array.
            return getIncrementData(aExistsDataRows).split(LINE_DELIMITER);
        }
    }

    // バックアップファイルの文字コード
    private static final Charset BACKUP_FILE_CHARSET = Charset.forName("UTF-16LE");

    /** ファイルデータの種別 */
    private String dataName;

    /** ファイル名 */
    private String fileName;

    /** システムファイルかどうか */
    private boolean systemFile;

    /** オプションファイルかどうか */
    private boolean optionFile;

    /** ネットワーク同期データ */
    private SyncData syncData;

    /** バックアップ先フォルダ */
    private String backupFolder;

    /** バックアップファイルオブジェクト */
    private File backupFile;

    /**
     * コンストラクタ
     *
     * @param aDataName     ファイルデータの種別
     * @param aFileName     ファイル名
     * @param aSystemFile   システムファイルかどうか
     * @param aOptionFile   オプションファイルかどうか
     */
    public FileData(String aDataName, String aFileName, boolean aSystemFile, boolean aOptionFile) {
        this.dataName = aDataName;
        this.fileName = aFileName;
        this.systemFile = aSystemFile;
        this.optionFile = aOptionFile;

        // clear creates the empty SyncData, so syncData is never null after construction.
        clear();
    }

    /**
     * 内部データをクリアする
     */
    public void clear() {
        syncData = new SyncData();

        // With backupFile null, appendData and renewData stop touching disk until startBackup is
        // called again; backupFolder keeps its old value.
        backupFile = null;
    }

    /**
     * @return  ファイルデータの種別
     */
    public String getDataName() {
        return dataName;
    }

    /**
     * @return  ファイル名
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * @return システムファイルかどうか
     */
    public boolean isSystemFile() {
        return systemFile;
    }

    /**
     * @return オプションファイルかどうか
     */
    public boolean isOptionFile() {
        return optionFile;
    }

    /**
     * @return ネットワーク同期データの実行バージョン番号
     */
    public int getSyncDataVersion() {
        return syncData.getVersion();
    }

    /**
     * @return ネットワーク同期データのデータ行カウント
     */
    public int getSyncDataRowSize() {
        return syncData.getRowSize();
    }

    /**
     * @return ネットワーク同期データのクローン
     */
    public SyncData getCurrentSyncData() {
        // A clone is handed out so the caller's copy is not changed by later appends.
        return syncData.clone();
    }

    /**
     * 初期データを設定する(追加更新)
     *
     * @param aInitData     初期データ文字列(データ部分の最初からデータ行の終端文字までの文字列)
     * @param aIncremental  インクリメンタルリクエストからの転送であるかどうか
     */
    public void setInitData(String aInitData, boolean aIncremental) {
        syncData.setInitData(aInitData, aIncremental);
    }

    /**
     * 編成データの実行バージョンを設定する
     *
     * @param aSyncDataVersion ネットワーク同期データの実行バージョン
     */
    public void setInitDataVersion(int aSyncDataVersion) {
        syncData.setInitDataVersion(aSyncDataVersion);
    }

    /**
     * データ文字列の追加更新を設定する
     *
     * @param aData データ文字列
     */
    public void appendData(String aData) {
        syncData.appendData(aData);
        // Memory is updated first; a backup write error is only printed, so memory and file can
        // then differ.
        appendBackupFile(aData);
    }

    /**
     * データ文字列の全置換更新を設定する
     *
     * @param aData データ文字列
     */
    public void renewData(String aData) {
        // A new SyncData replaces the old one instead of clearing it, so clones handed out earlier
        // keep the previous rows. The version is the old one plus one: -1 becomes 0, 4 becomes 5.
        syncData = new SyncData(aData, syncData.getVersion() + 1);
        renewBackupFile(aData);
    }

    /**
     * 指定フォルダに自動バックアップを開始する<br>
     * (登録されたデータと同じものでバックアップファイルを新規作成し、追加データを追記させる)
     *
     * @param aBackupFolder バックアップ先フォルダ
     */
    public void startBackup(String aBackupFolder) {
        // A null or empty fileName means this data has no backup file, and backupFile is left as
        // it was.
        if (fileName != null && !fileName.equals("")) {
            backupFolder = aBackupFolder;
            backupFile = new File(StringUtility.addDirSep(backupFolder) + fileName);
            BufferedWriter writer = null;
            try {
                // false opens the file for overwrite, so an earlier backup with this name is
                // replaced by the rows held now.
                writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(backupFile, false), BACKUP_FILE_CHARSET));
                writer.append('\uFEFF');     // BOM
                for (String line : syncData.getDataLines()) {
                    // Rows are trimmed and blank ones skipped, so the file holds one non-blank row
                    // per line, each ended by the platform line separator from newLine.
                    line = line.trim();
                    if (!line.equals("")) {
                        writer.write(line);
                        writer.newLine();
                    }
                }
                writer.flush();
            } catch (IOException e) {
                // Errors are only printed; backupFile stays set, so later appends still try the
                // same file.
                e.printStackTrace();
            } finally {
                try {
                    if (writer != null) {
                        writer.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * バックアップファイルに追加データを追記する
     *
     * @param aData 追加のデータ
     */
    private void appendBackupFile(String aData) {
        if (backupFile != null) {
            BufferedWriter writer = null;
            try {
                // true opens in append mode and no BOM is written, so the mark appears only once,
                // at the start written by startBackup or renewBackupFile.
                writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(backupFile, true), BACKUP_FILE_CHARSET));
                for (String line : aData.split(LINE_DELIMITER)) {
                    line = line.trim();
                    if (!line.equals("")) {
                        writer.write(line);
                        writer.newLine();
                    }
                }
                writer.flush();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (writer != null) {
                        writer.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * 過去のバックアップファイルを「old」フォルダにコピーし、バックアップファイルを新しいデータで入れ替える
     *
     * @param aData データ文字列
     */
    private void renewBackupFile(String aData) {
        if (backupFile != null) {
            // バックアップファイルを「old」フォルダにコピーする
            File oldBackupFolder = new File(StringUtility.addDirSep(backupFolder) + "old");

            if (!oldBackupFolder.exists()) {
                oldBackupFolder.mkdirs();
            }

            // The copy is named from the local time to the second plus the file name, so two
            // renewals within the same second produce the same name and the later copy replaces
            // the earlier one.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            String oldBackupFileName = StringUtility.addDirSep(backupFolder) + "old" + File.separator
                    + dateFormat.format(new Date()) + "_" + fileName;

            FileChannel srcChannel = null;
            FileChannel destChannel = null;
            try {
                srcChannel = new FileInputStream(backupFile).getChannel();
                destChannel = new FileOutputStream(oldBackupFileName).getChannel();
                // transferTo copies the whole current backup into the dated file. If the backup
                // cannot be opened, the error is printed and the new data is still written below.
                srcChannel.transferTo(0, srcChannel.size(), destChannel);
            } catch (IOException ioe) {
                ioe.printStackTrace();
            } finally {
                try {
                    if (srcChannel != null) {
                        srcChannel.close();
                    }
                } catch (IOException ioe) { /* ignore */ }
                try {
                    if (destChannel != null) {
                            destChannel.close();
                        }
                } catch (IOException ioe) { /* ignore */ }
            }

            // 入れ替わったデータをバックアップファイルに書き出す
            BufferedWriter writer = null;
            try {
                // The copy must finish before this line, because opening with false truncates the
                // backup.
                writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(backupFile, false), BACKUP_FILE_CHARSET));
                writer.append('\uFEFF');     // BOM
                for (String line : aData.split(LINE_DELIMITER)) {
                    line = line.trim();
                    if (!line.equals("")) {
                        writer.write(line);
                        writer.newLine();
                    }
                }
                writer.flush();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (writer != null) {
                        writer.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }
    }
}
