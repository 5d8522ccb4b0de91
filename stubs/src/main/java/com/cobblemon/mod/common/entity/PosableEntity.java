/** Stand-in for Cobblemon's PosableEntity: an entity with a pose, a side delegate and MoLang query functions. */
package com.cobblemon.mod.common.entity;

import com.bedrockk.molang.runtime.struct.QueryStruct;
import com.cobblemon.mod.common.api.entity.EntitySideDelegate;

public interface PosableEntity {
    PoseType getCurrentPoseType();

    EntitySideDelegate<?> getDelegate();

    QueryStruct getStruct();
}
