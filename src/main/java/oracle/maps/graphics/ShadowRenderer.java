package oracle.maps.graphics;

import java.awt.image.BufferedImage;

/**
 * Makes a soft drop shadow of an image's opaque parts. The shadow image has the size of the
 * source and is meant to be drawn at the same place as the source, before it: the shadow is
 * already moved right and down by the offset inside the image.
 */
public class ShadowRenderer
{
    private int offset = 3;
    private int blurRadius = 2;
    private float opacity = 0.5f;
    private int shadowRGB = 0x000000;

    public BufferedImage createShadow(BufferedImage image)
    {
        int w = image.getWidth();
        int h = image.getHeight();
        // Alpha mask of the source, moved by the offset.
        int[] alpha = new int[w * h];
        for (int y = offset; y < h; y++)
        {
            for (int x = offset; x < w; x++)
            {
                alpha[y * w + x] = (image.getRGB(x - offset, y - offset) >>> 24);
            }
        }
        // Box blur, first along the rows, then along the columns.
        int[] tmp = new int[w * h];
        int r = blurRadius;
        for (int y = 0; y < h; y++)
        {
            for (int x = 0; x < w; x++)
            {
                int sum = 0;
                for (int k = -r; k <= r; k++)
                {
                    int xx = x + k;
                    if (xx >= 0 && xx < w)
                        sum += alpha[y * w + xx];
                }
                tmp[y * w + x] = sum / (2 * r + 1);
            }
        }
        BufferedImage shadow = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < w; x++)
        {
            for (int y = 0; y < h; y++)
            {
                int sum = 0;
                for (int k = -r; k <= r; k++)
                {
                    int yy = y + k;
                    if (yy >= 0 && yy < h)
                        sum += tmp[yy * w + x];
                }
                int a = (int)(sum / (2 * r + 1) * opacity);
                shadow.setRGB(x, y, (a << 24) | shadowRGB);
            }
        }
        return shadow;
    }
}
