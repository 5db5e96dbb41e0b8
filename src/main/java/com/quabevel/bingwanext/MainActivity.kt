package com.quabevel.bingwanext

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.quabevel.bingwanext.databinding.ActivityMainBinding

/** The launcher: the main screen, whose fragment container hosts the app's screens. */
class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.rootView)
    }
}
