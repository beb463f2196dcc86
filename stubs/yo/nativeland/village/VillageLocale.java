// Stand-in for the landscape host application: where the user of the village lives, which picks
// the village's style (American in the west, Russian elsewhere).
package yo.nativeland.village;

public class VillageLocale extends landscape.LandscapeInfo {
    public enum Region { EAST, WEST }

    private Region region = Region.EAST;

    public Region getRegion() { return region; }

    public void setRegion(Region value) { region = value; }
}
