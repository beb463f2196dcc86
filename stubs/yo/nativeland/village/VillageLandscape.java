// Stand-in for the landscape host application: the village landscape that loads the village's
// life part.
package yo.nativeland.village;

import app.character.VillageLifePart;
import landscape.Landscape;
import landscape.LandscapeContext;

public class VillageLandscape extends Landscape {
    public VillageLandscape(LandscapeContext context) { super(context); }

    @Override
    public VillageLifePart getLifePart() { return (VillageLifePart) super.getLifePart(); }
}
