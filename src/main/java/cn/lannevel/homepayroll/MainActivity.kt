package cn.lannevel.homepayroll

import android.app.Activity
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem

class MainActivity : Activity() {
    private lateinit var updates: UpdateController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        updates = UpdateController(this, savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        updates.resume()
    }

    override fun onPause() {
        updates.pause()
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        updates.save(outState)
    }

    override fun onDestroy() {
        updates.destroy()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(0, CHECK_UPDATE, 0, "检查更新")
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != CHECK_UPDATE) return super.onOptionsItemSelected(item)
        updates.checkUpdate(manual = true)
        return true
    }

    private companion object {
        const val CHECK_UPDATE = 1
    }
}
