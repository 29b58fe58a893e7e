package unnamed;

/**
 * Stand-in for the ad service, which the desktop has none of: an interstitial shows no ad and
 * logs one line.
 */
public class Ads
{
   public String[] unitIds = new String[ 0 ];

   public void showInterstitial()
   {
      Engine.log( "ADS", "no interstitial for " + String.join( ", ", unitIds ) );
   }
}
