package unnamed;

/**
 * A rectangle in pixels; x and y are its top left corner.
 */
public class Rect
{
   public int x;
   public int y;
   public int width;
   public int height;

   public Rect( int x, int y, int width, int height )
   {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
   }

   public boolean contains( int px, int py )
   {
      return px >= x && py >= y && px < x + width && py < y + height;
   }

   /**
    * Moves every edge d pixels inward.
    */
   public void shrink( int d )
   {
      x += d;
      y += d;
      width -= 2 * d;
      height -= 2 * d;
   }
}
