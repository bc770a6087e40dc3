/*
 * Maps a color to the nearest entry of the PaletteColors table by straight-line RGB distance,
 * ignoring alpha. The match is recomputed each time setColor runs.
 */
package palette;

import android.graphics.Color;

public class ColorMatcher
{
    private int color = 0;
    private int index = 0;
    private double distance = 512;

    public ColorMatcher(int c)
    {
        setColor(c);
    }

    public int getNearestColor()
    {
        // Index 0 reports 0 rather than reading the table.
        if (index == 0)
        {
            return 0;
        }
        else
        {
            return PaletteColors.colors[index];
        }
    }

    public int getColor()
    {
        return color;
    }

    public int getIndex()
    {
        return index;
    }

    public void setColor(int c)
    {
        index = 0;
        color = c;
        // 512 exceeds the largest possible distance (about 441.7), so the first entry always
        // becomes the starting match, and ties keep the earlier index. Example: a color of
        // (250,0,0) against an entry of (255,0,0) gives a distance of 5.
        distance = 512;
        // Find the palette entry with the smallest RGB distance
        for (int i = 0; i < PaletteColors.colors.length; i++)
        {
            double pytheg = Math.sqrt(Math.pow((PaletteColors.reds[i] - (Color.red(color))), 2) + Math.pow((PaletteColors.greens[i] - (Color.green(color))), 2) + Math.pow((PaletteColors.blues[i] - (Color.blue(color))), 2));
            if (pytheg < distance)
            {
                index = i;
                distance = pytheg;
            }
        }
    }
}
