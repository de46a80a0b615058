/*
 * Buffers diagnostic messages as CSV rows in memory while the runner is started, and writes them
 * to filePath in one piece when it stops. onStartChecked clears the buffer, resets the clock and
 * makes sure the file exists. pushCdsMessage turns the first message into a header row and a unit
 * row, and each later message into a timed value row. onStopChecked joins the rows, writes them
 * and resets the header state, so the next run starts a new header.
 */
package app.datastream5;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import app.archive.FileUtils;

import com.draronex.appcore.diagnosis.message.CDSMessage;
import com.draronex.diagnostic.common.ToggleRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.LinkedList;

public final class CsvWriter extends ToggleRunner {
    
    public String filePath;
    /**
     * Every row is held here until onStopChecked; nothing reaches the file before then.
     */
    public LinkedList<String> rows = new LinkedList<>();
    public long startTime = SystemClock.currentThreadTimeMillis();
    public String headerLine = "";
    public String unitLine = "";
    /**
     * Decides whether the next message builds the header or a data row; it is cleared on stop.
     */
    public boolean headerWritten = false;
    
    public final void pushCdsMessage(CDSMessage message) {
        String line;
        
        // Messages that arrive while stopped are dropped, and any buffered rows are discarded.
        if (!isStarted()) {
            rows.clear();
            return;
        }
        
        if (message == null || message.items == null || message.items.length == 0) {
            return;
        }
        
        // The first message only supplies column names and units; its values are not written. For
        // items "RPM" (unit "rpm") and "Speed, km" (no unit), the rows become "Time,RPM,Speed:
        // km," and "ms,rpm,N/A,", and the final rows.add adds the unit row.
        if (!headerWritten) {
            for (CDSMessage.CDSItem item : message.items) {
                // 替换逗号
                if (item.name.contains(",")) {
                    item.name = item.name.replaceAll(",", ":");
                }
                headerLine += item.name + ",";
                unitLine += (TextUtils.isEmpty(item.unit) ? "N/A," : (item.unit + ","));
                headerWritten = true;
            }
            headerLine = "Time," + headerLine;
            rows.add(headerLine);
            line = "ms," + unitLine;
            unitLine = line;
        } else {
            line = "";
            for (CDSMessage.CDSItem item : message.items) {
                if (TextUtils.isEmpty(item.value)) {
                    item.value = "N/A";
                }
                
                line += (item.value + ",");
            }
            // The time column is milliseconds since start, taken from elapsedRealtime,
            // which counts wall time on any thread. Every line ends with
            // a trailing comma.
            line = (SystemClock.elapsedRealtime() - startTime) + "," + line;
        }
        
        rows.add(line);
    }
    
    @Override
    public final void onStartChecked() throws IOException {
        if (rows != null) {
            rows.clear();
        }
        
        // Replaces the field's initial value, which comes from a different clock, so data rows
        // subtract elapsedRealtime from elapsedRealtime.
        startTime = SystemClock.elapsedRealtime();
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                FileUtils.createFile(file);
                // 新建一个文件
                file.createNewFile();
            }
            // Opening in read-write mode and closing at once checks that the file can be opened
            // for writing. A FileNotFoundException is printed and swallowed; other IOExceptions go
            // to the caller.
            RandomAccessFile raf = new RandomAccessFile(file, "rw");
            raf.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public final void onStopChecked() {
        startTime = -1;
        headerWritten = false;
        if (rows != null && rows.size() != 0) {
            // Rows are joined with a newline after each one, header row first.
            String content = "";
            for (String row : rows) {
                content += (row  + "\n");
            }
            //写入
            String status = "写入结果 " + FileUtils.writeString(filePath, content, false, "UTF-8");
            Log.e("CSV文件写入", status);
            rows.clear();
            unitLine = "";
            headerLine = "";
        }
    }
    
    public CsvWriter(String filePath) {
        super(0);
        this.filePath = filePath;
    }
}
