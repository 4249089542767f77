package ru.cyvolor.homemedkit.network

import java.io.File

object Network {
    suspend fun getImage(directory: File?, urls: List<String>): List<String> = emptyList()
}
