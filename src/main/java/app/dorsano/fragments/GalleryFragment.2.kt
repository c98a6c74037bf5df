package app.dorsano.fragments

/**
 * Permission results are told apart by request code, so these two must stay distinct.
 */
const val READ_STORAGE_REQUEST_CODE = 3

const val WRITE_STORAGE_REQUEST_CODE = 4
