/** Stand-in for Cobblemon's MoveActionResponse: use a move on a target, maybe with a gimmick. */
package com.cobblemon.mod.common.battles;

public class MoveActionResponse extends ShowdownActionResponse {
    private final String moveName, targetPnx, gimmickID;

    public MoveActionResponse(String moveName, String targetPnx, String gimmickID) {
        this.moveName = moveName;
        this.targetPnx = targetPnx;
        this.gimmickID = gimmickID;
    }

    public String getMoveName() { return moveName; }
    public String getTargetPnx() { return targetPnx; }
    public String getGimmickID() { return gimmickID; }

    @Override
    public String toShowdownString() {
        // Writes the PNX as target; Showdown's move choice wants a signed slot number.
        return "move " + moveName + (targetPnx != null ? " " + targetPnx : "") + (gimmickID != null ? " " + gimmickID : "");
    }
}
