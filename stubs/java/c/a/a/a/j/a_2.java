// Stand-in for the chart library's colour templates (the library is not served by the registry
// here): one palette of distinct colours.
package c.a.a.a.j;

public class a_2 {
    public static final int[] a = {0xff1e88e5, 0xffe53935, 0xff43a047, 0xfffb8c00, 0xff8e24aa};
}
