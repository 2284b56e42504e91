/*
 * Declares the Dagger component tree that Hilt uses to inject the app, with a singleton root and
 * child components for services, activity-retained state, activities, view models, fragments,
 * views and views inside fragments. Each builder module ties a child's Builder to the matching
 * Hilt builder interface, and the parent that installs it becomes that child's parent. Hilt's
 * component managers reach those builders through the entry-point interfaces the parents
 * implement. Control runs from SingletonC to ServiceC or ActivityRetainedC, then to ActivityC or
 * ViewModelC, then to FragmentC or ViewC, and finally to ViewWithFragmentC. A child sees all of
 * its ancestors' bindings, but a parent never sees its child's bindings.
 */
package com.evterio.comm.app;

import androidx.hilt.work.HiltWrapper_WorkerFactoryModule;

import com.evterio.comm.calls.ui.CommsCallActivity_GeneratedInjector;
import com.evterio.comm.core.callwake.ActiveCallMicrophoneService_GeneratedInjector;
import com.evterio.comm.core.callwake.IncomingCallActivity_GeneratedInjector;
import com.evterio.comm.core.callwake.IncomingCallLifecycleService_GeneratedInjector;
import com.evterio.comm.core.continuity.CommsContinuityService_GeneratedInjector;
import com.evterio.comm.core.navigation.SessionViewModel_HiltModules;
import com.evterio.comm.core.navigation.ShellBadgeViewModel_HiltModules;
import com.evterio.comm.core.profile.ProfileAvatarViewModel_HiltModules;
import com.evterio.comm.core.push.AnonIncogFirebaseMessagingService_GeneratedInjector;
import com.evterio.comm.core.push.ContactSosWakeWorker_HiltModule;
import com.evterio.comm.core.push.PushRegistrationWorker_HiltModule;
import com.evterio.comm.core.push.PushSyncWorker_HiltModule;
import com.evterio.comm.core.runtime.RuntimeUiViewModel_HiltModules;
import com.evterio.comm.core.update.UpdateCheckWorker_HiltModule;
import com.evterio.comm.data.remote.SupabaseModule;
import com.evterio.comm.data.sync.AttachmentDownloadWorker_HiltModule;
import com.evterio.comm.data.sync.DisappearingMessageWorker_HiltModule;
import com.evterio.comm.data.sync.DisappearingRemoteCleanupWorker_HiltModule;
import com.evterio.comm.data.sync.OutboxWorker_HiltModule;
import com.evterio.comm.feature.alerts.AlertsViewModel_HiltModules;
import com.evterio.comm.feature.alerts.CrossAppAlertDetailViewModel_HiltModules;
import com.evterio.comm.feature.auth.AuthViewModel_HiltModules;
import com.evterio.comm.feature.auth.ForceNewLockViewModel_HiltModules;
import com.evterio.comm.feature.auth.InRangeAccountViewModel_HiltModules;
import com.evterio.comm.feature.call.CallsV2ViewModel_HiltModules;
import com.evterio.comm.feature.callui.UnifiedCallActivity_GeneratedInjector;
import com.evterio.comm.feature.channels.ChannelsViewModel_HiltModules;
import com.evterio.comm.feature.channels.CreateGroupViewModel_HiltModules;
import com.evterio.comm.feature.channels.GroupDetailsViewModel_HiltModules;
import com.evterio.comm.feature.chat.ChatAiViewModel_HiltModules;
import com.evterio.comm.feature.chat.ChatLocationShareViewModel_HiltModules;
import com.evterio.comm.feature.chat.ChatTranslationViewModel_HiltModules;
import com.evterio.comm.feature.chat.ChatViewModel_HiltModules;
import com.evterio.comm.feature.chat.ChatVisibilityViewModel_HiltModules;
import com.evterio.comm.feature.chat.GroupTripLinkAccountViewModel_HiltModules;
import com.evterio.comm.feature.chat.LiveLocationShareService_GeneratedInjector;
import com.evterio.comm.feature.chat.ProtectedChatEntryViewModel_HiltModules;
import com.evterio.comm.feature.chat.voice.VoiceMessageViewModel_HiltModules;
import com.evterio.comm.feature.communities.CommunitiesViewModel_HiltModules;
import com.evterio.comm.feature.emergency.EmergencyViewModel_HiltModules;
import com.evterio.comm.feature.gymdates.GymDatesViewModel_HiltModules;
import com.evterio.comm.feature.home.ContactDevicesViewModel_HiltModules;
import com.evterio.comm.feature.home.DevicesViewModel_HiltModules;
import com.evterio.comm.feature.home.HomeSecurityViewModel_HiltModules;
import com.evterio.comm.feature.home.HomeTranslatorViewModel_HiltModules;
import com.evterio.comm.feature.home.HomeViewModel_HiltModules;
import com.evterio.comm.feature.home.HomeWeatherViewModel_HiltModules;
import com.evterio.comm.feature.home.IdentityViewModel_HiltModules;
import com.evterio.comm.feature.home.MyDevicesViewModel_HiltModules;
import com.evterio.comm.feature.home.PremiumHomeAppWidgetsViewModel_HiltModules;
import com.evterio.comm.feature.home.ProfilePhotoActionsViewModel_HiltModules;
import com.evterio.comm.feature.home.QueueViewModel_HiltModules;
import com.evterio.comm.feature.home.SecurityViewModel_HiltModules;
import com.evterio.comm.feature.people.PeopleViewModel_HiltModules;
import com.evterio.comm.feature.people.PhoneContactsViewModel_HiltModules;
import com.evterio.comm.feature.people.ScanQrViewModel_HiltModules;
import com.evterio.comm.feature.settings.AppLockSettingsViewModel_HiltModules;
import com.evterio.comm.feature.settings.AppWallpaperViewModel_HiltModules;
import com.evterio.comm.feature.settings.CrossAppAlertsSettingsViewModel_HiltModules;
import com.evterio.comm.feature.settings.FeedbackViewModel_HiltModules;
import com.evterio.comm.feature.settings.HistoryLinkViewModel_HiltModules;
import com.evterio.comm.feature.settings.PanicSettingsViewModel_HiltModules;
import com.evterio.comm.feature.settings.PrivacyGestureEnrollmentViewModel_HiltModules;
import com.evterio.comm.feature.settings.SettingsViewModel_HiltModules;
import com.evterio.comm.feature.updates.UpdatesViewModel_HiltModules;
import com.evterio.comm.feature.waypoints.WaypointDrawerViewModel_HiltModules;
import com.evterio.comm.video.CommsVideoCallActivity_GeneratedInjector;

import dagger.Binds;
import dagger.Component;
import dagger.Module;
import dagger.Subcomponent;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.flags.HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_DefaultViewModelFactories_ActivityModule;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ViewModelModule;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_LifecycleModule;
import dagger.hilt.android.internal.managers.HiltWrapper_SavedStateHandleModule;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

import javax.inject.Singleton;

/**
 * Serves only as a namespace for the nested components and modules; Hilt's runtime managers refer
 * to these nested types, not to the outer class.
 */
public final class InRangeApplication_HiltComponents {
  /**
   * The private constructor blocks instantiation, because all of the useful content is in static
   * nested types.
   */
  private InRangeApplication_HiltComponents() {
  }

  /**
   * Installed in SingletonC, so ServiceC becomes a child of the singleton component and can use
   * every application-wide binding.
   */
  @Module(
      subcomponents = InRangeApplication_HiltComponents.ServiceC.class
  )
  abstract interface ServiceCBuilderModule {
    /**
     * Lets code that asks for the generic ServiceComponentBuilder receive ServiceC's Builder,
     * which Dagger implements; ServiceComponentManager gets it through SingletonC's builder entry
     * point.
     */
    @Binds
    ServiceComponentBuilder bind(ServiceC.Builder builder);
  }

  /**
   * Installed in SingletonC, which makes ActivityRetainedC a direct child of the application
   * component, one level above activities.
   */
  @Module(
      subcomponents = InRangeApplication_HiltComponents.ActivityRetainedC.class
  )
  abstract interface ActivityRetainedCBuilderModule {
    /**
     * Binds the generic retained-component builder to ActivityRetainedC's Builder, so the
     * retained-component manager can build one through SingletonC without knowing this concrete
     * type.
     */
    @Binds
    ActivityRetainedComponentBuilder bind(ActivityRetainedC.Builder builder);
  }

  /**
   * Installed in ActivityRetainedC rather than in SingletonC, so each ActivityC sits under a
   * retained component and shares its bindings, including the view-model keys.
   */
  @Module(
      subcomponents = InRangeApplication_HiltComponents.ActivityC.class
  )
  abstract interface ActivityCBuilderModule {
    /**
     * The ActivityComponentBuilder requested by ActivityComponentManager resolves to
     * ActivityC.Builder here; without this binding activities could not get their component.
     */
    @Binds
    ActivityComponentBuilder bind(ActivityC.Builder builder);
  }

  /**
   * Installed in ActivityRetainedC, so view-model components are siblings of activity components
   * rather than their children, and a view model cannot depend on activity-scoped bindings.
   */
  @Module(
      subcomponents = InRangeApplication_HiltComponents.ViewModelC.class
  )
  abstract interface ViewModelCBuilderModule {
    /**
     * Exposes ViewModelC's Builder as the builder HiltViewModelFactory uses to create one
     * ViewModelC for each view model it constructs.
     */
    @Binds
    ViewModelComponentBuilder bind(ViewModelC.Builder builder);
  }

  /**
   * Installed in ActivityC, so views built from an activity context get a ViewC that can reach
   * activity bindings.
   */
  @Module(
      subcomponents = InRangeApplication_HiltComponents.ViewC.class
  )
  abstract interface ViewCBuilderModule {
    /**
     * Maps the generic view builder to ViewC.Builder for ViewComponentManager, which obtains it
     * through ActivityC's view builder entry point.
     */
    @Binds
    ViewComponentBuilder bind(ViewC.Builder builder);
  }

  /**
   * Installed in ActivityC, making each FragmentC a child of its host activity's component.
   */
  @Module(
      subcomponents = InRangeApplication_HiltComponents.FragmentC.class
  )
  abstract interface FragmentCBuilderModule {
    /**
     * FragmentComponentManager requests this generic builder through ActivityC's fragment builder
     * entry point and receives FragmentC's Builder.
     */
    @Binds
    FragmentComponentBuilder bind(FragmentC.Builder builder);
  }

  /**
   * Installed only in FragmentC, so ViewWithFragmentC can exist only below a fragment and can see
   * fragment-level bindings.
   */
  @Module(
      subcomponents = InRangeApplication_HiltComponents.ViewWithFragmentC.class
  )
  abstract interface ViewWithFragmentCBuilderModule {
    /**
     * Supplies ViewWithFragmentC's Builder when a view created within a fragment asks for its
     * component.
     */
    @Binds
    ViewWithFragmentComponentBuilder bind(ViewWithFragmentC.Builder builder);
  }

  /**
   * Has no modules of its own, so the services listed here get only the bindings inherited from
   * SingletonC. Each injector interface adds an inject method for one service type.
   */
  @Subcomponent
  public abstract static class ServiceC implements ActiveCallMicrophoneService_GeneratedInjector,
      IncomingCallLifecycleService_GeneratedInjector,
      CommsContinuityService_GeneratedInjector,
      AnonIncogFirebaseMessagingService_GeneratedInjector,
      LiveLocationShareService_GeneratedInjector,
      ServiceComponent,
      GeneratedComponent {
    /**
     * Extends the Hilt builder interface with no extra setters, so the service manager creates
     * ServiceC through the inherited methods alone.
     */
    @Subcomponent.Builder
    interface Builder extends ServiceComponentBuilder {
    }
  }

  /**
   * Besides the lifecycle, saved-state and builder modules, this component installs one KeyModule
   * for each Hilt view model. These key modules tell the view-model factory which view model
   * classes it must create through ViewModelC instead of through the default factory. Adding a new
   * injected view model requires its KeyModule here and its BindsModule in ViewModelC; if the two
   * lists disagree, that view model cannot be built through Hilt. Because the keys are held at
   * this level, they are shared by every activity and view model below a retained component.
   */
  @Subcomponent(
      modules = {
          HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class,
          ViewModelCBuilderModule.class,
          HiltWrapper_SavedStateHandleModule.class,
          CreateGroupViewModel_HiltModules.KeyModule.class,
          ShellBadgeViewModel_HiltModules.KeyModule.class,
          CallsV2ViewModel_HiltModules.KeyModule.class,
          WaypointDrawerViewModel_HiltModules.KeyModule.class,
          ContactDevicesViewModel_HiltModules.KeyModule.class,
          ChannelsViewModel_HiltModules.KeyModule.class,
          ActivityCBuilderModule.class,
          MyDevicesViewModel_HiltModules.KeyModule.class,
          SessionViewModel_HiltModules.KeyModule.class,
          UpdatesViewModel_HiltModules.KeyModule.class,
          AppLockSettingsViewModel_HiltModules.KeyModule.class,
          PremiumHomeAppWidgetsViewModel_HiltModules.KeyModule.class,
          RuntimeUiViewModel_HiltModules.KeyModule.class,
          QueueViewModel_HiltModules.KeyModule.class,
          ChatVisibilityViewModel_HiltModules.KeyModule.class,
          InRangeAccountViewModel_HiltModules.KeyModule.class,
          ChatTranslationViewModel_HiltModules.KeyModule.class,
          VoiceMessageViewModel_HiltModules.KeyModule.class,
          CommunitiesViewModel_HiltModules.KeyModule.class,
          ChatViewModel_HiltModules.KeyModule.class,
          AppWallpaperViewModel_HiltModules.KeyModule.class,
          HistoryLinkViewModel_HiltModules.KeyModule.class,
          PeopleViewModel_HiltModules.KeyModule.class,
          ScanQrViewModel_HiltModules.KeyModule.class,
          PhoneContactsViewModel_HiltModules.KeyModule.class,
          GymDatesViewModel_HiltModules.KeyModule.class,
          ProfilePhotoActionsViewModel_HiltModules.KeyModule.class,
          CrossAppAlertsSettingsViewModel_HiltModules.KeyModule.class,
          HomeSecurityViewModel_HiltModules.KeyModule.class,
          ProtectedChatEntryViewModel_HiltModules.KeyModule.class,
          DevicesViewModel_HiltModules.KeyModule.class,
          CrossAppAlertDetailViewModel_HiltModules.KeyModule.class,
          AlertsViewModel_HiltModules.KeyModule.class,
          AuthViewModel_HiltModules.KeyModule.class,
          SecurityViewModel_HiltModules.KeyModule.class,
          HomeViewModel_HiltModules.KeyModule.class,
          ForceNewLockViewModel_HiltModules.KeyModule.class,
          IdentityViewModel_HiltModules.KeyModule.class,
          HomeTranslatorViewModel_HiltModules.KeyModule.class,
          GroupDetailsViewModel_HiltModules.KeyModule.class,
          PrivacyGestureEnrollmentViewModel_HiltModules.KeyModule.class,
          ChatLocationShareViewModel_HiltModules.KeyModule.class,
          GroupTripLinkAccountViewModel_HiltModules.KeyModule.class,
          ChatAiViewModel_HiltModules.KeyModule.class,
          EmergencyViewModel_HiltModules.KeyModule.class,
          FeedbackViewModel_HiltModules.KeyModule.class,
          HomeWeatherViewModel_HiltModules.KeyModule.class,
          PanicSettingsViewModel_HiltModules.KeyModule.class,
          ProfileAvatarViewModel_HiltModules.KeyModule.class,
          SettingsViewModel_HiltModules.KeyModule.class
      }
  )
  public abstract static class ActivityRetainedC implements ActivityRetainedComponent,
      ActivityComponentManager.ActivityComponentBuilderEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint,
      GeneratedComponent {
    // ActivityRetainedComponentManager builds this component through SingletonC's entry point,
    // using only the inherited builder methods.
    @Subcomponent.Builder
    interface Builder extends ActivityRetainedComponentBuilder {
    }
  }

  /**
   * Installs the default view-model factory module and the activity module, so the activities
   * listed as injectors can receive view models and activity-scoped objects. It also installs the
   * builder modules for fragments and views, which makes FragmentC and ViewC its children. Through
   * the implemented entry points, the activity's component manager can reach the view-model
   * factories, the creator of ViewModelC, and the builders for fragments and views.
   */
  @Subcomponent(
      modules = {
          HiltWrapper_DefaultViewModelFactories_ActivityModule.class,
          FragmentCBuilderModule.class,
          HiltWrapper_ActivityModule.class,
          ViewCBuilderModule.class
      }
  )
  public abstract static class ActivityC implements MainActivity_GeneratedInjector,
      CommsCallActivity_GeneratedInjector,
      IncomingCallActivity_GeneratedInjector,
      UnifiedCallActivity_GeneratedInjector,
      CommsVideoCallActivity_GeneratedInjector,
      ActivityComponent,
      DefaultViewModelFactories.ActivityEntryPoint,
      HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint,
      FragmentComponentManager.FragmentComponentBuilderEntryPoint,
      ViewComponentManager.ViewComponentBuilderEntryPoint,
      GeneratedComponent {
    // Built by ActivityComponentManager through ActivityRetainedC's entry point; the inherited
    // builder interface carries the activity instance into the component.
    @Subcomponent.Builder
    interface Builder extends ActivityComponentBuilder {
    }
  }

  /**
   * Installs one BindsModule for each Hilt view model, and together these modules fill the map of
   * view model providers that HiltViewModelFactory reads through the factories entry point. The
   * factory first checks a requested class against the keys held in ActivityRetainedC, then looks
   * it up in this map inside a fresh ViewModelC. A class present in the keys but absent from this
   * map cannot be provided. Bindings scoped to this component last as long as the single view
   * model it was built for.
   */
  @Subcomponent(
      modules = {
          HiltWrapper_HiltViewModelFactory_ViewModelModule.class,
          QueueViewModel_HiltModules.BindsModule.class,
          HomeWeatherViewModel_HiltModules.BindsModule.class,
          ProfileAvatarViewModel_HiltModules.BindsModule.class,
          IdentityViewModel_HiltModules.BindsModule.class,
          GroupDetailsViewModel_HiltModules.BindsModule.class,
          HistoryLinkViewModel_HiltModules.BindsModule.class,
          SecurityViewModel_HiltModules.BindsModule.class,
          ForceNewLockViewModel_HiltModules.BindsModule.class,
          ChannelsViewModel_HiltModules.BindsModule.class,
          MyDevicesViewModel_HiltModules.BindsModule.class,
          ChatViewModel_HiltModules.BindsModule.class,
          InRangeAccountViewModel_HiltModules.BindsModule.class,
          ProtectedChatEntryViewModel_HiltModules.BindsModule.class,
          UpdatesViewModel_HiltModules.BindsModule.class,
          WaypointDrawerViewModel_HiltModules.BindsModule.class,
          PanicSettingsViewModel_HiltModules.BindsModule.class,
          ProfilePhotoActionsViewModel_HiltModules.BindsModule.class,
          SessionViewModel_HiltModules.BindsModule.class,
          HomeViewModel_HiltModules.BindsModule.class,
          HomeTranslatorViewModel_HiltModules.BindsModule.class,
          VoiceMessageViewModel_HiltModules.BindsModule.class,
          CrossAppAlertDetailViewModel_HiltModules.BindsModule.class,
          EmergencyViewModel_HiltModules.BindsModule.class,
          ChatAiViewModel_HiltModules.BindsModule.class,
          CommunitiesViewModel_HiltModules.BindsModule.class,
          ChatVisibilityViewModel_HiltModules.BindsModule.class,
          PremiumHomeAppWidgetsViewModel_HiltModules.BindsModule.class,
          PrivacyGestureEnrollmentViewModel_HiltModules.BindsModule.class,
          ChatLocationShareViewModel_HiltModules.BindsModule.class,
          GymDatesViewModel_HiltModules.BindsModule.class,
          AppLockSettingsViewModel_HiltModules.BindsModule.class,
          ContactDevicesViewModel_HiltModules.BindsModule.class,
          AlertsViewModel_HiltModules.BindsModule.class,
          ChatTranslationViewModel_HiltModules.BindsModule.class,
          RuntimeUiViewModel_HiltModules.BindsModule.class,
          AuthViewModel_HiltModules.BindsModule.class,
          CrossAppAlertsSettingsViewModel_HiltModules.BindsModule.class,
          ShellBadgeViewModel_HiltModules.BindsModule.class,
          FeedbackViewModel_HiltModules.BindsModule.class,
          PhoneContactsViewModel_HiltModules.BindsModule.class,
          DevicesViewModel_HiltModules.BindsModule.class,
          AppWallpaperViewModel_HiltModules.BindsModule.class,
          SettingsViewModel_HiltModules.BindsModule.class,
          CreateGroupViewModel_HiltModules.BindsModule.class,
          GroupTripLinkAccountViewModel_HiltModules.BindsModule.class,
          PeopleViewModel_HiltModules.BindsModule.class,
          ScanQrViewModel_HiltModules.BindsModule.class,
          CallsV2ViewModel_HiltModules.BindsModule.class,
          HomeSecurityViewModel_HiltModules.BindsModule.class
      }
  )
  public abstract static class ViewModelC implements ViewModelComponent,
      HiltViewModelFactory.ViewModelFactoriesEntryPoint,
      GeneratedComponent {
    // HiltViewModelFactory gets this Builder through ActivityC's creator entry point, so
    // ViewModelC is built only while an activity or fragment is creating a view model.
    @Subcomponent.Builder
    interface Builder extends ViewModelComponentBuilder {
    }
  }

  /**
   * Installs only the builder module for views inside fragments. The fragment entry point lets a
   * fragment find default view-model factories from its own component, and the nested builder
   * entry point lets its views create ViewWithFragmentC.
   */
  @Subcomponent(
      modules = ViewWithFragmentCBuilderModule.class
  )
  public abstract static class FragmentC implements FragmentComponent,
      DefaultViewModelFactories.FragmentEntryPoint,
      ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint,
      GeneratedComponent {
    /**
     * FragmentComponentManager builds this component through ActivityC's fragment builder entry
     * point, using only the inherited builder methods.
     */
    @Subcomponent.Builder
    interface Builder extends FragmentComponentBuilder {
    }
  }

  /**
   * Has no modules and no injector interfaces, so it only passes activity and higher bindings down
   * to views created from an activity.
   */
  @Subcomponent
  public abstract static class ViewC implements ViewComponent,
      GeneratedComponent {
    /**
     * Obtained by ViewComponentManager through ActivityC's view builder entry point.
     */
    @Subcomponent.Builder
    interface Builder extends ViewComponentBuilder {
    }
  }

  /**
   * Like ViewC it adds no bindings of its own, but because its parent is FragmentC, views built
   * under it can also reach fragment bindings.
   */
  @Subcomponent
  public abstract static class ViewWithFragmentC implements ViewWithFragmentComponent,
      GeneratedComponent {
    /**
     * ViewComponentManager reaches this Builder through FragmentC's nested view builder entry
     * point.
     */
    @Subcomponent.Builder
    interface Builder extends ViewWithFragmentComponentBuilder {
    }
  }

  /**
   * The root component holds the app-wide modules: the remote client module, the dependency and
   * repository modules, the application context module, and the builder modules for services and
   * retained components. The worker modules, together with the worker factory module, register the
   * app's workers so that WorkManager can create them through Hilt with their injected
   * dependencies. The module for fragment getContext behaviour is paired with its entry point on
   * this class.
   */
  @Component(
      modules = {
          HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule.class,
          SupabaseModule.class,
          HiltWrapper_WorkerFactoryModule.class,
          DependencyModule.class,
          ContactSosWakeWorker_HiltModule.class,
          AttachmentDownloadWorker_HiltModule.class,
          RealRepositoryModule.class,
          ServiceCBuilderModule.class,
          OutboxWorker_HiltModule.class,
          DisappearingMessageWorker_HiltModule.class,
          ActivityRetainedCBuilderModule.class,
          UpdateCheckWorker_HiltModule.class,
          DisappearingRemoteCleanupWorker_HiltModule.class,
          ApplicationContextModule.class,
          PushSyncWorker_HiltModule.class,
          PushRegistrationWorker_HiltModule.class
      }
  )
  @Singleton
  public abstract static class SingletonC implements InRangeApplication_GeneratedInjector,
      FragmentGetContextFix.FragmentGetContextFixEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
      ServiceComponentManager.ServiceComponentBuilderEntryPoint,
      SingletonComponent,
      GeneratedComponent {
  }
}
