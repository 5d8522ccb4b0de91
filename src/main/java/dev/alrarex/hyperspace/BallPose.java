/*
 * Gives the floating ball entity a posable state that effect code can query for locators. The
 * constructor creates each named locator and places it, and every entity tick moves them again to
 * the ball's centre.
 */
package dev.alrarex.hyperspace;

import com.cobblemon.mod.common.api.entity.EntitySideDelegate;
import com.cobblemon.mod.common.api.scheduling.SchedulingTracker;
import com.cobblemon.mod.common.client.render.MatrixWrapper;
import com.cobblemon.mod.common.client.render.models.blockbench.PosableState;

import java.util.List;

import net.minecraft.world.entity.Entity;

/**
 * Locator-only posable for the floating ball: every locator is kept at the
 * ball's centre and follows the entity each tick.
 */
public class BallPose extends PosableState implements EntitySideDelegate<FloatingBall> {

    private static final List<String> LOCATORS = List.of(
        "root", "middle", "target", "special", "physical", "head"
    );

    private final FloatingBall ball;
    private final SchedulingTracker scheduling = new SchedulingTracker();

    public BallPose(FloatingBall ball) {
        this.ball = ball;
        for (String id : LOCATORS) getLocatorStates().put(id, new MatrixWrapper());
        follow();
    }

    @Override
    public Entity getEntity() {
        return ball;
    }

    public SchedulingTracker getSchedulingTracker() {
        return scheduling;
    }

    /**
     * Left empty because locators are only moved on tick.
     */
    public void updatePartialTicks(float partialTicks) {
    }

    @Override
    public void tick(FloatingBall entity) {
        follow();
    }

    private void follow() {
        // The centre is the entity position raised by half its size. For example, size 0.5 puts
        // every locator 0.25 blocks above the feet.
        updateLocatorPosition(ball.position().add(0, ball.size() / 2f, 0));
    }
}
