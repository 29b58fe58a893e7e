package unnamed;

import java.awt.image.BufferedImage;

/**
 * An image to draw. A new Sprite is empty, 0 x 0, until the engine loads one into it.
 */
public class Sprite
{
   public BufferedImage image;
   public int alignment;

   public int getWidth()
   {
      return image == null ? 0 : image.getWidth();
   }

   public int getHeight()
   {
      return image == null ? 0 : image.getHeight();
   }

   public void setAlignment( int alignment )
   {
      this.alignment = alignment;
   }
}
