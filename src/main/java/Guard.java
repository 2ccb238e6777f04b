/**
 * The table that Game's guard14-guard17 fields are checked against. Entries 14-17 hold those four
 * values; the others are unused.
 */
public class Guard
{
	public static int[] keys = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2188, 38738, 37715, 46735};
}
