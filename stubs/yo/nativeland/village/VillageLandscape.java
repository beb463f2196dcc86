// Stand-in for the landscape host application: the village landscape that loads the village's
// life part, with the user's locale.
package yo.nativeland.village;

import app.character.VillageLifePart;
import landscape.Landscape;
import landscape.LandscapeContext;

public class VillageLandscape extends Landscape {
    private final VillageLocale locale = new VillageLocale();

    public VillageLandscape(LandscapeContext context) { super(context); }

    @Override
    public VillageLifePart getLifePart() { return (VillageLifePart) super.getLifePart(); }

    public VillageLocale getLocale() { return locale; }

    public VillageLocale getInfo() { return locale; }


    /** A spot of the landscape's ground. */
    public static final class Spot {
        private final geom.Vec2 position;

        Spot(geom.Vec2 position) { this.position = position; }

        /** Where the spot is, (x, z). */
        public geom.Vec2 getPosition() { return position; }
    }

    /** The spot of the ground nearest to the point (x, z): the stand-in's ground is the village's path network. */
    public Spot lookup(geom.Vec2 point) { return new Spot(getLifePart().getPathSet().findClosestPoint(point)); }

    /** Keeps a skeleton shown in the landscape after the script that made it has ended. */
    public void addPersistentSpine(rs.lib.mp.spine.SpineObject spine) {}
}
