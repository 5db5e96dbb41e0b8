/*
 * Converts StatisticsType to and from its constant name for Room, passing null through in both
 * directions.
 */
package com.quabevel.bingwanext.data.local.typeconverters

import androidx.room.TypeConverter
import com.quabevel.bingwanext.data.local.entity.StatisticsType

/**
 * StatisticsType is stored by name.
 */
class StatisticsTypeConverters {
    @TypeConverter fun fromStatisticsType(type: StatisticsType?): String? = type?.name
    /**
     * valueOf throws IllegalArgumentException for a stored name that matches no constant.
     */
    @TypeConverter fun toStatisticsType(value: String?): StatisticsType? = value?.let { StatisticsType.valueOf(it) }
}
