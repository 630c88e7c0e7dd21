/* Stand-in for the host platform API: the view a print template is matched for. */
package kd.bos.print.matchtpl;

public enum ViewType {
    LIST
}
