package app.dorsano.fragments

/**
 * These keys are shared by toBundle and fromBundle; changing one breaks reading saved arguments.
 */
const val IMAGES = "images"
const val SELECTED_ID = "selectedId"
const val SORT = "sort"
