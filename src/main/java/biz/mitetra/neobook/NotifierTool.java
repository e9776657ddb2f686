/*
 * Callback that receives a found book's list index; also holds the TESTING flag.
 */
package biz.mitetra.neobook;

public interface NotifierTool {
    public final static boolean TESTING = false;
    public void notify(int index);
}
