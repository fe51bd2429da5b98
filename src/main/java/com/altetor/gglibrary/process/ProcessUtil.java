/*
 * Runs shell commands through Runtime.exec, tracks the processes it starts, and parses ps output
 * so it can kill processes it has recorded. runCommand and runCommandBackLine store each started
 * Process in processes and commandInfos, keyed by an id parsed from the process's toString text.
 * When needPsRecord is set, they also append a tag/id pair to processRecords. listProcesses runs
 * ps and returns its raw lines, and parseProcessList turns them into ProcessInfo entries.
 * killOtherProcesses then kills each entry whose pid was recorded and whose user matches the
 * package's user. release destroys the tracked processes and nulls both maps, after which new
 * commands are no longer tracked.
 */
package com.altetor.gglibrary.process;

import android.content.Context;

import com.altetor.gglibrary.system.LogUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProcessUtil {

    /**
     * Keyed by the id from getProcessId; release sets it to null, and the put calls check for that
     * before storing.
     */
    private HashMap<String,Process> processes  = new HashMap<>();
    /**
     * Uses the same keys as processes; each value holds the tag first and a string made from the
     * command array second.
     */
    private HashMap<String,String[]> commandInfos = new HashMap<>();
    /**
     * Rows of {tag, id}; column 1 is what killOtherProcesses matches against ps pids, and release
     * does not clear it.
     */
    private final ArrayList<String[]> processRecords = new ArrayList<>();
    private ResultListener listener;
    /**
     * Loop condition for runCommandBackLine, which sets it true when it starts; otherwise only
     * setRunning changes it.
     */
    private boolean running;
    private LineListener lineListener;

    public ProcessUtil() {
    }

    /**
     * Drains one process stream line by line so the child is not held up by a full pipe; lines are
     * kept only when a list was passed in, otherwise they are read and dropped.
     */
    class StreamReaderThread extends Thread {
        InputStream stream;
        List<String> lines;

        StreamReaderThread(InputStream stream) {
            this.stream = stream;
        }
        StreamReaderThread(InputStream stream, List<String> strings) {
            this.stream = stream;
            this.lines = strings;
        }
        @Override
        public void run() {
            try {
                InputStreamReader isr = new InputStreamReader(stream, "utf-8");
                BufferedReader br = new BufferedReader(isr);
                String line;

                // Stops at end of stream, which comes when the process closes its side of the
                // pipe.
                while ((line = br.readLine()) != null) {
                    if(lines != null){
                        lines.add(line);
                    }
                }
            } catch (IOException e) {
                LogUtils.error("processUtil", LogUtils.getStackTrace(e));
            }
        }
    }
    /**
     * Collects element columnIndex of each row and skips rows too short to have it, so the result
     * can be shorter than listArray; rows {"ps","12"} and {"x"} with index 1 give ["12"].
     */
    private <T> List<T> extractColumn(List<T[]> listArray, int columnIndex) {
        List<T> columnValues = new ArrayList<>();
        for (int i = 0; i < listArray.size(); i++) {
            if (columnIndex < listArray.get(i).length) {
                columnValues.add(listArray.get(i)[columnIndex]);
            }
        }
        return columnValues;
    }


    /**
     * Destroys every tracked process, then empties and nulls both maps; a second call does nothing
     * because of the null check.
     */
    public void release(){
        if (processes != null &  commandInfos != null ) {
            for (Map.Entry<String, Process> entry : processes.entrySet()) {
                entry.getValue().destroy();
            }
            processes.clear();
            commandInfos.clear();
            processes = null;
            commandInfos = null;
        }
    }

    /**
     * 查找所有process
     */
    public  List<String> listProcesses() {
        // Holds the raw ps lines, header included; it stays empty if exec fails and is still
        // returned, possibly filled, when ps exits non-zero.
        List<String> strings = new ArrayList<>();

        Process pro = null;
        try {
            pro = Runtime.getRuntime().exec("ps");
            if(processRecords!= null) {
                // Records ps itself so that its id appears in column 1 of processRecords.
                processRecords.add(new String[]{"ps",getProcessId(pro)});
            }
            // The error stream is drained but discarded; only standard output fills strings.
            Thread errorThread = new StreamReaderThread(pro.getErrorStream());
            Thread inputThread = new StreamReaderThread(pro.getInputStream(), strings);

            errorThread.start();
            inputThread.start();

            int exitCode = pro.waitFor();
            // The readers end with the streams; the list is whole only once they have, and the
            // process is destroyed only after that.
            errorThread.join();
            inputThread.join();
            if (exitCode != 0) {
                LogUtils.error("processUtil", "getAllProcess pro.waitFor() != 0");
            }
        } catch (Exception e) {
            LogUtils.e("processUtil", "getAllProcess failed", e);
        }finally {
            if(pro != null) {
                try {
                    pro.destroy();
                } catch (Exception e) {
                    LogUtils.e("processUtil", "getAllProcess failed", e);
                }
            }
        }

        return strings;
    }
    /**
     * 按进程名查找对应进程的user
     */
    public String findUserByName(String processName,List<ProcessInfo> processInfos) {
        // Returns the user of the first entry with exactly that name, or null when none matches.
        for (ProcessInfo processInfo:processInfos) {
            if (processInfo.name.equals(processName)){
               return processInfo.user;
            }
        }
        return null;
    }
    /**
     * 获取任务id
     */
    public String getProcessId(Process process){
        String procID;
        // Takes the text between the first "=" and the first "]", then cuts it at the last comma;
        // a string such as "Process[pid=1234, hasExited=false]" gives "1234, hasExited=false" and
        // then "1234".
        String str = process.toString();
        try {
            procID = str.substring(str.indexOf("=") + 1, str.indexOf("]"));
            procID = procID.substring(0, procID.lastIndexOf(","));
            LogUtils.debug("LogService","processId:" + procID);
        }catch (Exception ep){
            // This is the literal text "null", not a null reference, so it is stored as a key like
            // any other id.
            procID = "null";
            LogUtils.error("processUtil",LogUtils.getStackTrace(ep));
        }
        return procID;
    }
    public  List<ProcessInfo> parseProcessList(List<String> strings) {
        List<ProcessInfo> processInfos  = new ArrayList<>();

        // Starts at 1 to skip the ps header line.
        for (int i = 1; i < strings.size(); i++) {
            String info = strings.get(i);
            // Splitting on single spaces leaves empty tokens between aligned columns; the loop
            // below drops them.
            String[] orgInfos = info.split(" ");
            List<String> orgInfoList = new ArrayList<>();
            for (String str:orgInfos) {
                if(!"".equals(str)){
                    orgInfoList.add(str);
                }
            }
            // Keeps only lines with exactly nine fields and takes tokens 0, 1, 2 and 8 as user,
            // pid, ppid and name; "u0_a1 300 1 ... app.name" gives user u0_a1, pid 300, ppid 1. A
            // name containing a space makes ten fields, so that line is skipped.
            if (orgInfoList.size() == 9){
                LogUtils.debug("processUtil","orgInfo:" + Arrays.toString(orgInfoList.toArray()));
                ProcessInfo processInfo = new ProcessInfo();
                processInfo.user = orgInfoList.get(0);
                processInfo.pid = orgInfoList.get(1);
                processInfo.ppid = orgInfoList.get(2) ;
                processInfo.name = orgInfoList.get(8);
                processInfos.add(processInfo);
            }
        }
        return processInfos;
    }

    /**
     * The fields are private but the enclosing class reads them directly.
     */
    public class ProcessInfo{
        private String user;
        private String pid;
        private String ppid;
        private String name;

        @Override
        public String toString() {
            return "ProcessInfo{" +
                    "user='" + user + '\'' +
                    ", pid='" + pid + '\'' +
                    ", ppid='" + ppid + '\'' +
                    ", name='" + name + '\'' +
                    '}';
        }
    }
    /**
     * runCommand calls it only when the command exits with code 0, passing the error lines before
     * the output lines.
     */
    public interface  ResultListener{
        void onOutputLines(List<String> outputLog);
        void onErrorLines(List<String> errorLog);

    }
    /**
     * runCommandBackLine calls it on its own thread for each standard output line as that line is
     * read.
     */
    public interface LineListener{
        void onLine(String line);
    }
    public boolean isRunning(){
        return running;
    }

    /**
     * Kills entries whose pid is in column 1 of processRecords and whose user equals the value
     * findUserByName returns for the package name. Only ids this instance recorded can match.
     */
    public void killOtherProcesses(Context context,List<ProcessInfo> processInfos){
        String packageName =  context.getPackageName();
        String processName = packageName;
        // If no entry is named after the package, user is null and the equals check below never
        // passes, so nothing is killed.
        String user = findUserByName(processName,processInfos);
        // Ids recorded by listProcesses, and by runCommand and runCommandBackLine when
        // needPsRecord is set.
        List<String> pids = extractColumn(processRecords,1);
        for (ProcessInfo processInfo:processInfos){
            LogUtils.debug("LogService", "ps ppid:"+ processInfo.toString());
            if (pids.contains(processInfo.pid) && processInfo.user.equals(user)){
               android.os.Process.killProcess(Integer.parseInt(processInfo.pid));
               LogUtils.debug("LogService", "kill pid:"+ processInfo.pid);
            }
        }
    }
    /**
     * Blocks until the command exits, draining both streams on reader threads, then destroys the
     * process; the destroyed Process stays in processes until release.
     */
    public  void runCommand(String tag,List<String> command,boolean needPsRecord) {
        Process process  = null;
        try {

            process = Runtime.getRuntime().exec(command.toArray(new String[command.size()]));
            String procID = getProcessId(process);
            if (processes != null & commandInfos != null) {
                processes.put(procID, process);
                commandInfos.put(procID, new String[]{tag,command.toArray().toString()});
            }
            if(processRecords!= null &  needPsRecord) {
                processRecords.add(new String[]{tag,getProcessId(process)});
            }
            StreamReaderThread errorReader = new StreamReaderThread(process.getErrorStream());
            StreamReaderThread outputReader = new StreamReaderThread(process.getInputStream());

            errorReader.start();
            outputReader.start();

            // The readers are not joined here, so they may still be reading when the listener
            // runs.
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                LogUtils.error("processUtil"," runCommand process.waitFor() != 0");
            }else {
                if(listener != null){
                    listener.onErrorLines(errorReader.lines);
                    listener.onOutputLines(outputReader.lines);
                }
            }
        }catch (Exception e){
            LogUtils.e("processUtil", "runCommand failed", e);
        }finally {
            if (process != null){
                try {
                    process.destroy();
                }catch (Exception e){
                    LogUtils.e("processUtil", "runCommand failed", e);
                }
            }
        }
    }
    /**
     * Sends the command's standard output to lineListener on the calling thread until the stream
     * ends or isRunning turns false; standard error is not read.
     */
    public  void runCommandBackLine(String tag,List<String> command,boolean needPsRecord){
        Process process = null;
        try {
             process  = Runtime.getRuntime().exec(command.toArray(new String[command.size()]));
            String procID = getProcessId(process);
            if (processes != null & commandInfos != null) {
                processes.put(procID, process);
                commandInfos.put(procID, new String[]{tag,command.toArray().toString()});
            }
            if(processRecords!= null && needPsRecord) {
                processRecords.add(new String[]{tag,procID});
            }
            setRunning(true);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            // isRunning is checked before each readLine, so setRunning(false) from another thread
            // stops the loop only after the next line arrives or the stream ends.
            while (isRunning()  && (line = bufferedReader.readLine()) != null){
                if(lineListener != null){
                    lineListener.onLine(line);
                }
            }
        }catch (Exception e){
            LogUtils.e("processUtil", "runCommandBackLine failed" + e.getMessage(), e);
        }finally {
            if (process != null){
                try {
                    // Ends the command when the loop stops before its output is finished.
                    process.destroy();
                }catch (Exception e){
                    LogUtils.e("processUtil", " runCommandBackLine failed", e);
                }
            }
        }
    }

    public  void setRunning(boolean running){
        this.running = running;
    }

    public  void setLineListener(LineListener listener){
        this.lineListener = listener;
    }
}
