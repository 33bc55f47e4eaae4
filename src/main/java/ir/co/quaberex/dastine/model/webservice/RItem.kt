package ir.co.quaberex.dastine.model.webservice

/**
 * Catalogue entry; each item names its issuing reference type by ID and title.
 */
data class RItem(
    val id: String,                // شناسه
    val title: String,             // عنوان
    val referenceTypeId: String,   // شناسه نوع مرجع صدور
    val referenceTypeTitle: String // عنوان نوع مرجع صدور
)
