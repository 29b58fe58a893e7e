package unnamed;

/**
 * A colour with alpha, each part 0-255.
 */
public class Color
{
   public int r;
   public int g;
   public int b;
   public int a = 255;

   /**
    * h in degrees, s and v in percent; alpha stays.
    */
   public void setHsv( float h, float s, float v )
   {
      int rgb = java.awt.Color.HSBtoRGB( h / 360.0f, s / 100.0f, v / 100.0f );
      r = (rgb >> 16) & 255;
      g = (rgb >> 8) & 255;
      b = rgb & 255;
   }

   public void setRgba( int r, int g, int b, int a )
   {
      this.r = r;
      this.g = g;
      this.b = b;
      this.a = a;
   }
}
