/*
 * Holds one log event together with its source and context details, and renders it as a multi-line
 * text block. The long constructor stamps the current time and builds the nested SourceInfoDO and
 * ContextInfoDO from its loose arguments. The no-argument constructor yields a FATAL placeholder
 * with id -1. toString prints the timestamp and serial, then the event line, context, file
 * position and call signature, and finally an optional exception line.
 */
package IFS.Common.Logger;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogEntryDO implements Serializable {
    public String eventType = "PROGRESS";
    public String logLevel = "INFO";        //INFO, WARNING, ERROR, FATAL
    public String message = "";
    public String exception;
    public int sequentialID = 0;
    public Date timeStamp;
    public String filterOption = "FILTER";
    public SourceInfoDO sourceInfo;
    public ContextInfoDO contextInfo;

    // long formated entry
    public LogEntryDO(
            String eventType, String logLevel,
            String message, String exception,
            int sequentialID, String className,
            String methodSignature, Object[] arguments,
            String fileName, int lineNumber,
            String sessionID, String componentName)
    {
        this.eventType = eventType;
        this.logLevel = logLevel;

        this.message = message;
        this.exception = exception;

        this.sequentialID = sequentialID;

        // The timestamp records when the entry was built, not when it is later written out.
        this.timeStamp = new Date();
        this.filterOption = "FILTER";

        sourceInfo = new SourceInfoDO(className, methodSignature, arguments, fileName, lineNumber);
        contextInfo = new ContextInfoDO(sessionID, componentName);

    }

    public LogEntryDO() {
        eventType = "LOG";
        logLevel = "FATAL";
        message = "";
        exception = "";
        sequentialID = -1;

        timeStamp = new Date();
        filterOption = "FILTER";

        sourceInfo = new SourceInfoDO();
        contextInfo = new ContextInfoDO();

    }

    private String getStringFromDate(Date date)
    {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss,SSS");
        String dateString = dateFormat.format(date);
        // The pattern yields three millisecond digits, and the four appended zeros make seven
        // fractional digits.
        return dateString + "0000"; //Pad fractional seconds portion of time
    }

    public String toString() {
        String line0 = getStringFromDate(timeStamp) + " " + this.sequentialID;
        String line1 = "    ";
        // Every line break, CRLF or LF, becomes CRLF plus eight spaces, so continuation lines are
        // indented. trim then drops leading and trailing whitespace, including such a break at the
        // very end.
        String mess = this.message.replaceAll("\r\n", "\n").replaceAll("\n", "\r\n        ").trim();

        // These event types leave the level out. ENTER gives "    ENTER: msg", while any other
        // type gives, for example, "    PROGRESS INFO: msg".
        if (("ENTER".equals(this.eventType)) || ("LEAVE".equals(this.eventType)) || ("DECISION".equals(this.eventType)) || ("EXCEPTION".equals(this.eventType)) || ("CATCH".equals(this.eventType))) {
            line1 += this.eventType + ": " + mess;
        } else {
            line1 += this.eventType + " " + this.logLevel + ": " + mess;
        }

        String line2 = "    " + this.contextInfo.componentName + " : " + this.contextInfo.sessionID + " : " + this.contextInfo.ipAddress + " : " + this.contextInfo.threadID;
        String line3 = "    " + this.sourceInfo.fileName + " : " + this.sourceInfo.lineNumber;
        // arguments already holds the formatted signature built by SourceInfoDO, including its
        // brackets.
        String line4 = "    " + this.sourceInfo.className + "::" + this.sourceInfo.methodName + this.sourceInfo.arguments;

        String exc = "";
        if ((this.exception != null) && (!this.exception.isEmpty())) {
            exc = "\n" + "    " + this.exception;
        }

        String result = line0 + "\n" + line1 + "\n" + line2 + "\n" + line3 + "\n" + line4 + exc + "\n";
        // WARNING, ERROR and FATAL entries get two extra blank lines after them, so they stand out
        // in the output.
        if (("WARNING".equals(this.logLevel)) || ("ERROR".equals(this.logLevel)) || ("FATAL".equals(this.logLevel))) {
            result += "\n\n";
        }

        return result;
    }

    public void setSerial (int serial)
    {
        this.sequentialID = serial;
    }
}
