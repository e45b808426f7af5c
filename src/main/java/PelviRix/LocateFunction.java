/*
 * Finds args[0] in value, starting at an optional index in args[1], and returns the position as a
 * string.
 */
package PelviRix;

public class LocateFunction extends BaseFunction
implements SqlFunction
{

    @Override
    public String locate(String value, String[] args)
    throws ConfigException
    {
        if (args.length < 1)
            throw new ConfigException(StringUtil.nameOf(this), "You must set at least one parameter.");
        int i = 0;
        if (args.length > 1)
            i = StringUtil.parseIntOrDefault(args[1], 0);
        // Clamps start to 0..length-1: start 10 on a 4-char value becomes 3, and an empty value
        // gives -1 then 0.
        i = Math.min(i, value.length() - 1);
        i = Math.max(i, 0);
        return StringUtil.intToString(value.indexOf(args[0], i));
    }
}
