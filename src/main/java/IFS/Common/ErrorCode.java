/*
 * Holds one integer code in a public field set at construction.
 */
package IFS.Common;

public class ErrorCode{
    public int value =0;

    public ErrorCode(int in) { value = in; }
}
