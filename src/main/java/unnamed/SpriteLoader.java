/*
 * Loads sprite definitions and their images for the drawing code. loadSpriteSet reads one binary
 * resource section by section into a FrameData: sequence ranges, frame records, grouped part
 * records, per-part module rectangles, and arc, line, rect and round-rect tables, asking the
 * Callback for each part's images. cropImages cuts one module region out of a source image and
 * makes its white pixels transparent. It keeps source images in two parallel static vectors keyed
 * by path, which loadSpriteSet empties after a successful load. loadImages returns a whole image
 * and does not use that cache.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class SpriteLoader {
    /**
     * Parallel to imagePaths: the image at index i was loaded from the path at index i, because
     * cropImages appends to both together and loadSpriteSet empties both together.
     */
    private static Vector imageCache = new Vector();
    private static Vector imagePaths = new Vector();

    /**
     * Returns a three-slot array whose slot 0 holds the width x height region at (x, y) of the
     * source image, with pure white pixels made transparent; slots 1 and 2 stay null. The region
     * must lie inside the source image, or Image.createImage throws IllegalArgumentException.
     */
    public static Image[] cropImages(String imagePath, int x, int y, int width, int height) {
        Image image = null;

        // 确保路径以 '/' 开头
        if (!imagePath.startsWith("/")) {
            imagePath = "/" + imagePath;
        }

        // 查找缓存或加载图片
        int index = indexOfPath(imagePath);
        // Paths are normalized before the lookup, so "a.png" and "/a.png" share one entry. The
        // first request for a path loads it, and later requests reuse that Image until the cache
        // is emptied.
        if (index != -1) {
            image = (Image) imageCache.elementAt(index);
        } else {
            // This one path is served from TileMap.effectImage rather than loaded through Gfx, and
            // it is still cached like any other path.
            if (imagePath.equals("/Effect_Skill_300k.png")) {
                image = TileMap.effectImage;
            } else {
                image = Gfx.createImage(imagePath);
            }
            imagePaths.addElement(imagePath);
            imageCache.addElement(image);
        }

        // 裁剪图片
        Image[] images = new Image[3];
        // Transform 0 is TRANS_NONE, so the region is copied without rotation or mirroring.
        images[0] = javax.microedition.lcdui.Image.createImage(image, x, y, width, height, 0);
        images[0] = replaceColor(images[0], 0, 0xFFFFFF);

        return images;
    }

    /**
     * Linear scan using equals; gives the first matching index, or -1 when the path is not cached.
     */
    private static int indexOfPath(String imagePath) {
        for (int i = 0; i < imagePaths.size(); i++) {
            if (imagePath.equals(imagePaths.elementAt(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Each call loads again and never touches the path cache; the whole image goes in slot 0, and
     * slots 1 and 2 stay null.
     */
    public static Image[] loadImages(String imagePath) {
        Image image = null;

        // 确保路径以 '/' 开头
        if (!imagePath.startsWith("/")) {
            imagePath = "/" + imagePath;
        }

        // 加载图片
        if (imagePath.equals("/Effect_Skill_300k.png")) {
            image = TileMap.effectImage;
        } else {
            image = Gfx.createImage(imagePath);
        }

        // 返回图片
        Image[] images = new Image[3];
        images[0] = image;
        return images;
    }

    /**
     * Reads every pixel as ARGB. For each pixel whose RGB bits equal newColor, it keeps the RGB
     * bits and zeroes the alpha byte, so with newColor 0xFFFFFF an opaque 0xFFFFFFFF becomes
     * 0x00FFFFFF. createRGBImage is told to process alpha, so those pixels draw transparent and
     * all other pixels keep their alpha.
     */
    private static Image replaceColor(Image image, int oldColor, int newColor) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());

        // 将匹配颜色的像素设为全透明
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xFFFFFF) == newColor) {
                rgb[i] = 0 | (rgb[i] & 0xFFFFFF);
            }
        }

        return javax.microedition.lcdui.Image.createRGBImage(rgb, image.getWidth(), image.getHeight(), true);
    }

/**
 * Sections must be read in this fixed order because each one starts where the previous one ended.
 * Any exception, including a missing resource, a negative count or an index past an array, is
 * printed, and the method returns null. With cropImages set, the callback is called once per
 * module; without it, once per part.
 */
public static FrameData loadSpriteSet(String spritePath, boolean cropImages, Callback callback) {
    if (callback == null) {
        throw new IllegalArgumentException("Image Loader cannot be null");
    }

    FrameData frameData = new FrameData(cropImages);
    DataInputStream inputStream = null;

    try {
        // 打开资源并绑定数据输入流
        InputStream is = new String().getClass().getResourceAsStream(spritePath);
        inputStream = new DataInputStream(is);

        short[] sequenceRanges = null;
        short[] frameRecords = null;
        short[] partListRanges = null;
        short[] partRecords = null;
        short[] moduleRects = null;
        short[] partFirstModule = null;
        int[] arcParts = null;
        int[] lineParts = null;
        int[] rectParts = null;
        int[] roundRectParts = null;

        // 跳过文件头
        inputStream.readShort();
        inputStream.readUTF();

        // 初始化帧ID数组
        int count = inputStream.readByte();
        sequenceRanges = new short[count << 1];
        for (int i = 0; i < count; ++i) {
            sequenceRanges[i << 1] = inputStream.readShort();
            sequenceRanges[(i << 1) + 1] = inputStream.readShort();
        }

        // 初始化帧X数组
        count = inputStream.readShort();
        // Four values per frame record, at 4i to 4i+3; the second is read as a signed byte and
        // widened to short.
        frameRecords = new short[count << 2];
        for (int i = 0; i < count; ++i) {
            frameRecords[i << 2] = inputStream.readShort();
            frameRecords[(i << 2) + 1] = (short) inputStream.readByte();
            frameRecords[(i << 2) + 2] = inputStream.readShort();
            frameRecords[(i << 2) + 3] = inputStream.readShort();
        }

        // 初始化帧Y数组（每四个值为一组）
        short partRecordsLength = inputStream.readShort();
        // partRecordsLength is the total number of shorts. Each entry holds four, so quadCount is
        // the number of entries the transform scans below walk.
        int quadCount = partRecordsLength >> 2;
        partRecords = new short[partRecordsLength];
        short pos = 0;
        short size = inputStream.readShort();
        // For each group, partListRanges holds the first and last index into partRecords,
        // inclusive. Groups of 2 and 1 entries give {0,7, 8,11}; an empty group gives
        // last = first - 1. Writing past partRecordsLength throws and the load returns null.
        partListRanges = new short[size << 1];
        for (int i = 0; i < size; ++i) {
            partListRanges[i << 1] = pos;
            int groupSize = inputStream.readShort();
            for (int j = 0; j < groupSize; ++j) {
                partRecords[pos++] = inputStream.readShort();
                partRecords[pos++] = inputStream.readShort();
                partRecords[pos++] = inputStream.readShort();
                partRecords[pos++] = (short) inputStream.readByte();
            }
            partListRanges[(i << 1) + 1] = (short) (pos - 1);
        }

        // 初始化帧标志和标签
        size = inputStream.readShort();
        count = inputStream.readByte();
        // size is the module count of all parts together, so moduleRects holds four shorts per
        // module; parts that declare more modules than this overflow the array and the load fails.
        moduleRects = new short[size << 2];
        pos = 0;
        size = 0;
        partFirstModule = new short[count];
        for (int i = 0; i < count; ++i) {
            // partFirstModule[i] is the number of modules in all earlier parts, which is the global
            // index of part i's first module. Parts of 3 and 2 modules give {0, 3}.
            partFirstModule[i] = size;
            // The array gets one callback result per module when cropImages is set, and stays full
            // of nulls otherwise.
            Image[][] images = new Image[inputStream.readShort()][];
            for (int j = 0; j < images.length; ++j) {
                short x = moduleRects[pos++] = inputStream.readShort();
                short y = moduleRects[pos++] = inputStream.readShort();
                short width = moduleRects[pos++] = inputStream.readShort();
                short height = moduleRects[pos++] = inputStream.readShort();

                if (cropImages) {
                    byte transform = 0;
                    // k only counts down. index walks the partRecords entries in order from 0,
                    // taking each entry's first short as a global module number and its fourth as
                    // the flag byte.
                    for (int k = quadCount; k > 0; --k) {
                        int index = (quadCount - k) << 2;
                        int frameIndex = partRecords[index];
                        int flags = partRecords[index + 3];
                        // Bits 3-7 of the flag byte select the part (0..31). The part number must
                        // be below the part count, or the partFirstModule lookup throws.
                        int partIndex = (((byte)flags) & 0xF8) >> 3;
                        if (frameIndex - partFirstModule[partIndex] == j) {
                            // Only entries for this part whose flag bit 0 is clear contribute, and
                            // their bits 0-2 are OR-ed together across every matching entry.
                            if ((flags & 1) == 0 && partIndex == i) {
                                transform |= flags & 0x07;
                            }
                        }
                    }
                    // Contributing flags have bit 0 clear, so the shift leaves bits 1-2 as a value
                    // from 0 to 3. Example: flag byte 0x0E names part 1, contributes 6, and gives
                    // transform 3.
                    transform >>= 1;
                    images[j] = callback.loadImageGrid(spritePath, i, x, y, width, height, transform);
                }
            }
            size += images.length;

            if (!cropImages) {
                // Same flag test as the crop branch but without matching a module, so the
                // transform merges every qualifying entry of part i.
                byte transform = 0;
                for (int j = 0; j < quadCount; ++j) {
                    int flags = partRecords[(j << 2) + 3];
                    int partIndex = (((byte)flags) & 0xF8) >> 3;
                    if ((flags & 1) == 0 && partIndex == i) {
                        transform |= flags & 0x07;
                    }
                }
                transform >>= 1;
                // partImages gets one element per part, either the callback's part or the Image[][]
                // of cropped modules, so a partImages index matches a part index.
                frameData.partImages.addElement(callback.loadImages(spritePath, i, transform));
            } else {
                frameData.partImages.addElement(images);
            }
        }

        // 初始化帧宽度、高度、偏移和持续时间
        size = inputStream.readShort();
        // Five ints per arc entry: four read from shorts and the fifth from a full int.
        arcParts = new int[size * 5];
        for (int i = 0; i < size; ++i) {
            arcParts[i * 5] = inputStream.readShort();
            arcParts[i * 5 + 1] = inputStream.readShort();
            arcParts[i * 5 + 2] = inputStream.readShort();
            arcParts[i * 5 + 3] = inputStream.readShort();
            arcParts[i * 5 + 4] = inputStream.readInt();
        }

        size = inputStream.readShort();
        // Line and rect entries share one layout of three ints, two from shorts and one full int;
        // round-rect entries follow the arc layout.
        lineParts = new int[size * 3];
        for (int i = 0; i < size; ++i) {
            lineParts[i * 3] = inputStream.readShort();
            lineParts[i * 3 + 1] = inputStream.readShort();
            lineParts[i * 3 + 2] = inputStream.readInt();
        }

        size = inputStream.readShort();
        rectParts = new int[size * 3];
        for (int i = 0; i < size; ++i) {
            rectParts[i * 3] = inputStream.readShort();
            rectParts[i * 3 + 1] = inputStream.readShort();
            rectParts[i * 3 + 2] = inputStream.readInt();
        }

        size = inputStream.readShort();
        roundRectParts = new int[size * 5];
        for (int i = 0; i < size; ++i) {
            roundRectParts[i * 5] = inputStream.readShort();
            roundRectParts[i * 5 + 1] = inputStream.readShort();
            roundRectParts[i * 5 + 2] = inputStream.readShort();
            roundRectParts[i * 5 + 3] = inputStream.readShort();
            roundRectParts[i * 5 + 4] = inputStream.readInt();
        }

        // 读取额外数据（未使用）
        short extraCount = inputStream.readShort();
        short[] array = new short[extraCount << 1];
        for (int i = 0; i < extraCount; ++i) {
            array[i << 1] = inputStream.readShort();
            array[(i << 1) + 1] = inputStream.readShort();
        }

        // 赋值到FrameData
        frameData.sequenceRanges = sequenceRanges;
        frameData.frameRecords = frameRecords;
        frameData.partListRanges = partListRanges;
        frameData.partRecords = partRecords;
        frameData.moduleRects = moduleRects;
        frameData.arcParts = arcParts;
        frameData.lineParts = lineParts;
        frameData.rectParts = rectParts;
        frameData.roundRectParts = roundRectParts;
        frameData.partFirstModule = partFirstModule;

        // The cache is emptied only on success. A load that throws returns before this point, and
        // its cached images stay for the next call.
        imagePaths.removeAllElements();
        imageCache.removeAllElements();
        return frameData;
    } catch (Exception exception) {
        exception.printStackTrace();
        return null;
    } finally {
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (Exception closeException) {
            // Closing the wrapper of a missing resource's null stream throws too.
            closeException.printStackTrace();
        }
    }
}

}
