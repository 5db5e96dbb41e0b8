/*
 * Gives Room one pair of converters per enum, each writing name and reading valueOf, so a stored
 * value reads back only while its constant keeps the same name.
 */
package com.quabevel.bingwanext.data.local

import androidx.room.TypeConverter
import com.quabevel.bingwanext.data.local.entity.DeliveryMethod
import com.quabevel.bingwanext.data.local.entity.OfferCategory
import com.quabevel.bingwanext.data.local.entity.TemplateType

/**
 * Enum columns are stored by name.
 */
class Converters {
    @TypeConverter fun fromOfferCategory(value: OfferCategory): String = value.name
    /**
     * valueOf throws IllegalArgumentException for a stored name no constant has, so renaming or
     * removing a constant breaks reading existing rows.
     */
    @TypeConverter fun toOfferCategory(value: String): OfferCategory = OfferCategory.valueOf(value)
    @TypeConverter fun fromDeliveryMethod(value: DeliveryMethod): String = value.name
    @TypeConverter fun toDeliveryMethod(value: String): DeliveryMethod = DeliveryMethod.valueOf(value)
    @TypeConverter fun fromTemplateType(value: TemplateType): String = value.name
    @TypeConverter fun toTemplateType(value: String): TemplateType = TemplateType.valueOf(value)
}
