/*
 * Plain holder for a level's texts, sound and icon paths, and size.
 */
package unnamed;

public final class LevelInfo
{
    public String title;
    public String subtitle;
    public String description;
    public String soundPath;
    public String iconPath;
    public int width;
    public int height;
}
