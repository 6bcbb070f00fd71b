// Stand-in for the UC game SDK: the game's parameters.
package cn.gundam.sdk.shell.open;

public class ParamInfo {
    public int gameId;
    public UCOrientation orientation;
}
