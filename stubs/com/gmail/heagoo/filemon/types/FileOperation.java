/*
 * Stand-in for com.gmail.heagoo.filemon.types.FileOperation of the native file monitor (see
 * FilemonService): one file operation, its name ("create", "modify" or "delete") and the file's path.
 */
package com.gmail.heagoo.filemon.types;

public class FileOperation {
    public String filePath;
    private String operationName;

    public String getOperationName() {
        return operationName;
    }

    public void set(String operationName, String filePath) {
        this.operationName = operationName;
        this.filePath = filePath;
    }
}
