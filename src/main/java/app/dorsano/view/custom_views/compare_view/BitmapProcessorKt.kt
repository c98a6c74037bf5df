package app.dorsano.view.custom_views.compare_view

/**
 * The cursor fraction that splits the frame in two. Exactly 0.5 counts as the left half.
 */
internal const val HALF_VIEW_ZONE = 0.5
