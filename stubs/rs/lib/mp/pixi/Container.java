// Stand-in for the display tree and renderer (rs.lib.mp.pixi): a plain group of display objects.
package rs.lib.mp.pixi;

public class Container extends DisplayObjectContainer {
}
