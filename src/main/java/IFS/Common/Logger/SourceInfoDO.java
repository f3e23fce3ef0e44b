/*
 * Records where a log call came from and turns the call's argument array into a printable
 * signature string.
 */
package IFS.Common.Logger;

import java.io.Serializable;

public class SourceInfoDO implements Serializable {
    public String className = DefaultName;
    public String methodName = DefaultName;
    public String arguments = "(...)";
    public String fileName = DefaultName;
    public int lineNumber = -1;

    public SourceInfoDO(String className, String methodName, Object[] arguments, String fileName, int lineNumber ){
        this.className = className;
        this.methodName = methodName;
        this.arguments = getSignature(arguments);
        this.fileName = fileName;
        this.lineNumber = lineNumber;
    }

    public SourceInfoDO() {
    }

    /**
     * This field is static, so it is initialised at class load, before any instance field
     * initialiser above reads it. Assigning it changes the defaults only of instances created
     * afterwards.
     */
    public static String DefaultName = "unknown";

    private String getSignature(Object[] arguments)
    {
        // For example, {42, null} gives "(", then "\r\n        java.lang.Integer=42", then ", ",
        // then "null" and finally ")". A null argument gets no line break and no type name.
        if (arguments==null) {
            return "()";
        }
        if (arguments.length==0) {
            return "()";
        }

        // opening bracket
        String result = "(";

        for (int i=0; i < arguments.length; i++ )
        {
            if (arguments[i]!= null)
            {
                // Each pair of line breaks in the value's text collapses into one, keeping the
                // signature compact.
                String value = arguments[i].toString().replaceAll("\n\n", "\n");
                result += "\r\n        " + arguments[i].getClass().getName() + "=" + value;
            }
            else
            {
                result += "null";
            }

            // closing bracket
            if (i == arguments.length-1)
            {
                result += ")";
            }
            else
            {
                result += ", ";
            }
        }

        return  result;
    }
}
