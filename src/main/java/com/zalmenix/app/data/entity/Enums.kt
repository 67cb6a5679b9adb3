/*
 * Enums stored in entity columns for activity kind, per-member status, ledger direction and
 * activity scope.
 */
package com.zalmenix.app.data.entity

enum class ActivityType { ATTENDANCE, PAYMENT, SPLIT, CHECKLIST }

/** PAID = done/present/paid, EXCUSED = excused/absent-with-leave. */
enum class MemberStatus { PENDING, PAID, EXCUSED }

enum class LedgerType { INCOME, EXPENSE }

enum class ScopeType { CLASS, GROUP }
