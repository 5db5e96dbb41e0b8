package app.dashboard

/** Category filter of the offers list. */
enum class OfferFilter { ALL, DATA, MINUTES, SMS }
