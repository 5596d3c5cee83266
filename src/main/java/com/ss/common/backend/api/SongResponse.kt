/*
 * Holds one song record as a serializable data class in which every field except id is nullable,
 * and only uri, valid and favorited can be reassigned. producerLabel turns the label and
 * community_song fields into a display label, and isFree is a constant flag.
 */
package com.ss.common.backend.api

import java.io.Serializable
import java.util.Date

data class SongResponse (

		val id              : Int,
 		val title           : String?,
 		val photo           : String?,
		var uri             : String?,
 		val duet            : Boolean?,
 		val featured        : Boolean?,
 		val year            : Int?,
 		val explicit        : Boolean?,
 		val community_song  : Boolean?,
 		val label           : Any?,
 		val has_lyrics      : Boolean?,
		var valid           : Boolean?,
 		val word_timings    : Boolean?,
 		val duration        : Long?,
 		val created_at      : Date?,
 		val artist          : ArtistResponse?,
 		val artist_name     : String?,
 		val genre           : GenreResponse?,
 		val lyrics          : LyricsResponse?,
		var favorited       : Boolean?,
 		val parts           : Map<String,Boolean>?,
 		val stats           : SongStatsResponse?,
 		val available       : Boolean?,
 		val gold            : Boolean?,
 		val date_added      : Date?,
 		val artist_id       : Int?,
 		val label_id        : Int?,
 		val genre_id        : Int?,
 		val updated_at      : Date?,
		val clipz           : List<ClipResponse>?
) : _BaseUnitResponse, Serializable {
	
	/**
	 * Returns the label for the associated producer if there is one, or CS for community
	 * song.
	 */
	fun producerLabel(): String? {
		if (label != null) {
			// label is typed Any?, so a label that is not null but is not a String returns null
			// without checking community_song.
			if (label is String) {
				return label
			} else {
				return null
			}
		}
		else if (community_song == true) {
			// Reached only when label is null, and community_song must be exactly true, so a null
			// flag falls through to null.
			return "CS"
		} else {
			return null;
		}
	}
	
	/**
	 * The getter is computed on each read and always returns false, whatever the song's fields
	 * hold.
	 */
	val isFree: Boolean
		get() = false
}
