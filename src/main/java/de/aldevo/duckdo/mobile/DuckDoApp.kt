/*
 * Creates the single AppContainer at app start and applies the stored design settings right away.
 */
package de.aldevo.duckdo.mobile

import android.app.Application

class DuckDoApp : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
        container.designSettings.apply()
    }
}
