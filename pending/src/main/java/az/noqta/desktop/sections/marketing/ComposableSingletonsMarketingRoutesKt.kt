/*
 * Keeps eight composable lambdas, one per marketing screen, each taking a Ctx, a Composer and an
 * Int. Each val is built once from a fixed key and an object whose invoke calls one screen with
 * the Ctx, and that object passes the same key to traceEventStart.
 */
package az.noqta.desktop.sections.marketing

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import az.noqta.desktop.sections.Ctx

// Cached composable lambdas for the marketing section routes.
object `ComposableSingletons$MarketingRoutesKt` {
  /**
   * Key 1533970590 leads to ClientsScreen, 1014678303 to LoyaltyScreen and 495386016 to
   * PromoScreen.
   */
  internal val `lambda$1533970590`: Function3<Ctx, Composer, Int, Unit> =
      composableLambdaInstance(1533970590, false, ComposableSingletonsMarketingRoutesKtLambda1533970590) as Function3<Ctx, Composer, Int, Unit>

  internal val `lambda$1014678303`: Function3<Ctx, Composer, Int, Unit> =
      composableLambdaInstance(1014678303, false, ComposableSingletonsMarketingRoutesKtLambda1014678303) as Function3<Ctx, Composer, Int, Unit>

  internal val `lambda$495386016`: Function3<Ctx, Composer, Int, Unit> =
      composableLambdaInstance(495386016, false, ComposableSingletonsMarketingRoutesKtLambda495386016) as Function3<Ctx, Composer, Int, Unit>

  /**
   * The five negative keys lead, in order, to PromoCodesScreen, GiftCardsScreen, AccountsScreen,
   * MailingsScreen and AutoDiscScreen.
   */
  internal val `lambda$_23906271`: Function3<Ctx, Composer, Int, Unit> =
      composableLambdaInstance(-23906271, false, ComposableSingletonsMarketingRoutesKt4) as Function3<Ctx, Composer, Int, Unit>

  internal val `lambda$_543198558`: Function3<Ctx, Composer, Int, Unit> =
      composableLambdaInstance(-543198558, false, ComposableSingletonsMarketingRoutesKt5) as Function3<Ctx, Composer, Int, Unit>

  internal val `lambda$_1062490845`: Function3<Ctx, Composer, Int, Unit> =
      composableLambdaInstance(-1062490845, false, ComposableSingletonsMarketingRoutesKt1) as Function3<Ctx, Composer, Int, Unit>

  internal val `lambda$_1581783132`: Function3<Ctx, Composer, Int, Unit> =
      composableLambdaInstance(-1581783132, false, ComposableSingletonsMarketingRoutesKt2) as Function3<Ctx, Composer, Int, Unit>

  internal val `lambda$_2101075419`: Function3<Ctx, Composer, Int, Unit> =
      composableLambdaInstance(-2101075419, false, ComposableSingletonsMarketingRoutesKt3) as Function3<Ctx, Composer, Int, Unit>
}
