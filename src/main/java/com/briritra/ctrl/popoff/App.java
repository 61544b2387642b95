/*
 * Application entry point that loads the libGDX native libraries and sets up debug logging when
 * the class loads, installs the game configuration in onCreate, and builds the leaderboard Room
 * database lazily on first request.
 */
package com.briritra.ctrl.popoff;

import android.app.Application;
import android.arch.persistence.room.Room;
import android.support.annotation.NonNull;

import com.badlogic.gdx.utils.GdxNativesLoader;
import com.briritra.ctrl.popoff.leaderboard.LeaderBoardDatabase;

import ru.noties.debug.AndroidLogDebugOutput;
import ru.noties.debug.Debug;

public class App extends Application {
    private LeaderBoardDatabase db;

    static {
        GdxNativesLoader.load();
        Debug.init(new AndroidLogDebugOutput(false));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AndroidGameConfiguration.install(this);
    }

    @NonNull
    public synchronized LeaderBoardDatabase database() {
        if (db == null) {
            db = Room.databaseBuilder(getApplicationContext(), LeaderBoardDatabase.class, "leader.sqlite3")
                     .build();
        }
        return db;
    }
}
