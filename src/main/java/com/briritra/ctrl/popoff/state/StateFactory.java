/*
 * Builds State objects for the fixed file name "state", each given a serializer that stores
 * Difficulty as its enum ordinal and maps null or out-of-range values to the first constant.
 */
package com.briritra.ctrl.popoff.state;

import android.content.Context;
import android.support.annotation.NonNull;

import com.briritra.ctrl.popoff.Difficulty;

import ru.noties.maqueta.MaquetaSerializer;

@SuppressWarnings("unused")
public abstract class StateFactory {

    private static class DifficultySerializer implements MaquetaSerializer<Difficulty, Integer> {
        private static final Difficulty[] VALUES = Difficulty.values();

        @Override
        public Integer serialize(Difficulty difficulty) {
            return difficulty != null ? difficulty.ordinal() : 0;
        }

        @Override
        public Difficulty deserialize(Integer integer) {

            int ord = integer != null ? integer : 0;

            // A stored value of -1, or 7 when Difficulty has fewer than eight constants, falls
            // back to index 0; reordering the enum changes what saved values mean.
            if (ord < 0 || ord >= VALUES.length) {
                ord = 0;
            }

            return VALUES[ord];
        }
    }

    private static final String NAME = "state";
    private static final DifficultySerializer DIFFICULTY_SERIALIZER = new DifficultySerializer();

    public static State create(@NonNull Context context) {

        return State.builder(context, NAME)
                .difficultySerializer(DIFFICULTY_SERIALIZER)
                .build();
    }

    private StateFactory() {

    }
}
