package subscription

/** What the held subscriptions and promotions allow; resolved by SubscriptionManager2.resolveStatus. */
enum class SubscriptionStatus { ACTIVE, EXPIRED, NO_TASKS, LOW_TASKS, EXPIRING_SOON, NONE }
