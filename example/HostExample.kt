// The example: plays the IDE host's part for this plug-in, on the stand-in host under stubs/. It reads
// META-INF/plugin.xml, registers its entries, opens a project with the host's session and one guest,
// hands the plug-in one event of each kind its classes listen for, and prints what comes back.
package example

import com.intellij.build.DefaultBuildDescriptor
import com.intellij.build.events.BuildEvent
import com.intellij.build.events.StartBuildEvent
import com.intellij.codeWithMe.ClientId
import com.intellij.ide.browsers.BrowserLauncherImpl
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.KeyboardShortcut
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.ComponentManagerImpl
import com.intellij.openapi.components.service
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTask
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import com.intellij.openapi.externalSystem.service.execution.ExternalSystemProcessHandler
import com.intellij.openapi.externalSystem.service.execution.ExternalSystemRunConfigurationViewManager
import com.intellij.openapi.project.ProjectImpl
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.ui.popup.ListPopupStep
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.EditorNotificationProvider
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.popup.list.ListPopupImpl
import com.jetbrains.codeWithMe.model.GuestTerminationReason
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.BeTreeGridLine
import com.jetbrains.rd.ide.model.cwmExternalSystemModel
import com.jetbrains.rd.platform.codeWithMe.termination.TerminationRequest
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.actions.BackendDelegatingActionIdsProvider
import com.jetbrains.rdserver.certificate.ConfirmationHandler
import com.jetbrains.rdserver.core.RemoteAppSession
import com.jetbrains.rdserver.core.RemoteProjectSession
import com.jetbrains.rdserver.ui.BackendClientComponentHost
import com.jetbrains.rdserver.ui.popup.BackendBeAbstractPopup
import org.w3c.dom.Element
import java.awt.Point
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.KeyStroke
import javax.swing.SwingUtilities
import javax.xml.parsers.DocumentBuilderFactory

/**
 * Class loader of this file's class; the descriptor and every plug-in class are looked up through
 * it, so they must share its class path.
 */
private val loader = object {}.javaClass.classLoader
/**
 * Lifetime passed with every extension registered below.
 */
private val extensionLifetime = ApplicationManager.getApplication().lifetimeDefinition

/** One entry of the descriptor: its tag, its attributes, and the namespace of its extension point. */
private class Entry(val tag: String, val namespace: String?, val element: Element) {
  /**
   * An absent attribute comes back from the DOM as an empty string; mapping it to null lets
   * callers use ?: and == null.
   */
  operator fun get(name: String): String? = element.getAttribute(name).ifEmpty { null }
}

/**
 * Walks the descriptor two levels deep: each child of the root is a section, and each child of a
 * section becomes one Entry carrying the section's defaultExtensionNs, or null when it has none.
 * Deeper elements, such as an action inside a group, are not visited.
 */
private fun readDescriptor(): List<Entry> {
  // A missing descriptor stops main at once with an IllegalStateException.
  val url = loader.getResource("META-INF/plugin.xml") ?: error("META-INF/plugin.xml is not on the class path")
  // use closes the stream once parsing ends; only the root element is kept.
  val root = url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }.documentElement
  val entries = mutableListOf<Entry>()
  for (section in root.childElements()) {
    val namespace = section.getAttribute("defaultExtensionNs").ifEmpty { null }
    section.childElements().forEach { entries += Entry(it.tagName, namespace, it) }
  }
  return entries
}

/**
 * Child nodes include text and comment nodes; only elements are kept, in document order.
 */
private fun Element.childElements() = (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>()

/** Runs one step of the host's; a class whose strings are hidden fails when it loads, and the example goes on. */
private fun reach(what: String, action: () -> Any?) {
  // Any Throwable is caught, Errors such as NoClassDefFoundError included, so one failing step
  // never stops main.
  try {
    val result = action()
    // A null or Unit result, as from a block ending in a call that returns nothing, prints as
    // done; anything else is printed by toString.
    println("  $what: ${if (result == null || result == Unit) "done" else result}")
  } catch (e: Throwable) {
    // Follows the cause chain to its innermost throwable: for e caused by c, whose cause is null,
    // the last element is c, and it is printed only when it is not e.
    val cause = generateSequence(e) { it.cause }.last()
    println("  $what: FAILS (hidden strings or linkage) with $e${if (cause !== e) ", caused by $cause" else ""}")
  }
}

/**
 * Loads and initializes the class, then calls its no-argument constructor; a class without one
 * throws NoSuchMethodException, which reach reports when the call runs inside it.
 */
private fun create(className: String?): Any = Class.forName(className, true, loader).getDeclaredConstructor().newInstance()

/**
 * A service is keyed by its interface when the entry names one, else by its implementation; the
 * class is loaded without being initialized.
 */
private fun serviceClass(entry: Entry) = Class.forName(entry["serviceInterface"] ?: entry["serviceImplementation"], false, loader)

/** Registers the services of [entries] with [container]; a preloaded one is created at once, as the host does. */
private fun registerServices(container: ComponentManagerImpl, entries: List<Entry>) {
  // Classes are looked up outside reach, so a service class missing from the class path stops main
  // instead of being reported.
  for (entry in entries) {
    val service = serviceClass(entry)
    container.registerService(service, Class.forName(entry["serviceImplementation"], false, loader))
    // Only preload="true" creates the service here, inside reach, so a failing constructor is
    // printed and the loop goes on.
    if (entry["preload"] == "true") reach("preload ${entry["serviceImplementation"]}") { "created ${container.getService(service)}" }
  }
}

/**
 * Steps run in order: services and extensions are registered before the project opens, the
 * sessions exist before anything asks about the guest, and the build listener is attached before
 * events are sent.
 */
fun main() {
  val entries = readDescriptor()
  val application = ApplicationManager.getApplication()
  // Picks service entries by tag and client attribute: null matches entries without one, "remote"
  // the guest's sessions and "all" both project sessions, as used below.
  fun services(tag: String, client: String?) = entries.filter { it.tag == tag && it["client"] == client }

  println("Registering plugin.xml with the host")
  // Application services without a client attribute go into the application container itself.
  registerServices(application, services("applicationService", null))
  // A declared point without a qualifiedName fails at the !! here, outside reach.
  val extensionPoints = entries.filter { it.tag == "extensionPoint" }.associate { it["qualifiedName"] to ExtensionPointName<Any>(it["qualifiedName"]!!) }
  // Every namespaced entry with an implementation attribute is taken as an extension whose point
  // is namespace plus tag: tag x in namespace com.intellij gives com.intellij.x.
  for (entry in entries.filter { it.namespace != null && it["implementation"] != null }) {
    // A point the descriptor does not declare is named the same way, so extensions of the host's
    // own points register too.
    val point = extensionPoints["${entry.namespace}.${entry.tag}"] ?: ExtensionPointName("${entry.namespace}.${entry.tag}")
    reach("extension ${point.name}: ${entry["implementation"]}") {
      // The instance is created inside reach, so a class that fails to load or construct is
      // reported and skipped.
      point.registerExtension(create(entry["implementation"]), extensionLifetime)
    }
  }
  val actions = entries.filter { it.tag == "action" }
  // Each action is only instantiated to see that it loads; the instance is dropped and a fresh one
  // is made when it is performed.
  for (entry in actions) reach("action ${entry["id"]}: ${entry["class"]}") { create(entry["class"]) }

  println("Opening a project with the host's session and one guest")
  val project = ProjectImpl("demo")
  registerServices(project, services("projectService", null))
  // The host's session is found by the local client id; if there is none, !! throws.
  val host = ClientSessionsManager.getProjectSession(project, ClientId.localId)!!
  val guestId = ClientId("guest")
  // The guest's application and project sessions share one ClientId, and each is registered with
  // ClientSessionsManager as soon as it is made.
  val guestApp = RemoteAppSession(guestId).also(ClientSessionsManager::register)
  registerServices(guestApp, services("applicationService", "remote"))
  val guest = RemoteProjectSession(guestId, project).also(ClientSessionsManager::register)
  registerServices(guest, services("projectService", "remote"))
  // Services marked all are registered in both project sessions, so each holds its own instance;
  // the cast expects the host's session to be a ComponentManagerImpl too.
  for (session in listOf(host, guest)) registerServices(session as ComponentManagerImpl, services("projectService", "all"))
  println("  sessions: host ${host.clientId} (owner: ${host.isOwner}), guest ${guest.clientId} (owner: ${guest.isOwner})")

  println("Asking the delegated-action providers about the guest")
  // Providers come from the extension point filled above; with none registered this step prints
  // nothing.
  for (provider in ExtensionPointName<BackendDelegatingActionIdsProvider>("com.jetbrains.rdserver.backendDelegatingActionIdsProvider").extensionList) {
    reach("${provider.javaClass.simpleName}.getActionIds") { provider.getActionIds(guest) }
    reach("${provider.javaClass.simpleName}.isBlackListed(Find, shift F)") {
      // Shift+F is a single Shift-plus-letter stroke, the shape isUpperLetter in Shortcuts.kt
      // matches.
      provider.isBlackListed("Find", KeyboardShortcut(KeyStroke.getKeyStroke("shift F")), guest)
    }
  }

  println("A build event of an external-system task")
  // The listener lives for an eternal lifetime, so it is never removed and sees every build event
  // the guest's model gets.
  guest.protocol.cwmExternalSystemModel.onStatusChangeBuild.advise(Lifetime.Eternal) {
    println("  the guest's client model got: ${it.event.message} (start: ${it.event.isStart}) of task ${it.taskId.id}")
  }
  // An empty invokeAndWait blocks until the UI thread has run everything queued before it.
  SwingUtilities.invokeAndWait {} // the external-system host subscribes on the UI thread
  // This one id is both the start event's id and the compile event's parent, which puts the
  // compile event under the build.
  val taskId = ExternalSystemTaskId("GRADLE", "EXECUTE_TASK", project.name)
  val start = object : StartBuildEvent {
    override val id: Any = taskId
    override val parentId: Any? = null
    override val eventTime = System.currentTimeMillis()
    override val message = "Build started"
    // The process handler's task lists the Gradle task path the build runs.
    override val buildDescriptor = DefaultBuildDescriptor(taskId, "assemble").apply {
      processHandler = ExternalSystemProcessHandler(object : ExternalSystemTask {
        override val id = taskId
        override val tasksToExecute = listOf(":app:assemble")
      })
    }
  }
  // The start event is sent before the compile event that names it as parent.
  project.service<ExternalSystemRunConfigurationViewManager>().onEvent(taskId, start)
  project.service<ExternalSystemRunConfigurationViewManager>().onEvent(taskId, object : BuildEvent {
    override val id: Any = "compile"
    override val parentId: Any? = taskId
    override val eventTime = System.currentTimeMillis()
    override val message = "Compiling"
  })

  println("A list popup shown under the guest's session")
  val step = object : ListPopupStep<String> {
    override val values = listOf("Run", "Debug")
    override fun getTextFor(value: String) = value
    override fun onChosen(selectedValue: String, finalChoice: Boolean) = println("  the popup's step got the guest's choice: $selectedValue")
  }
  // withClientId makes the guest current while the popup is built and shown; the next step expects
  // it among the guest's client popups.
  ClientId.withClientId(guestId) { ListPopupImpl(null, step).show(RelativePoint(JPanel(), Point(10, 10))) }
  reach("popup on the guest's client") {
    // single() throws unless exactly one popup is open for the guest, and the cast fails unless
    // its content is a BeTreeGrid; reach reports either.
    val grid = BackendClientComponentHost.getInstance(guestApp).popups.single().content as BeTreeGrid
    val lines = grid.children.map { it as BeTreeGridLine }
    // Each line is expected to hold one BeLabel cell, here Run and Debug from the step's values.
    println("  the guest's client shows: ${lines.map { (it.children.single() as BeLabel).text.value }}")
    // Firing enter with the second line plays the guest pressing Enter on Debug; the step prints
    // the choice if it receives it.
    grid.enter.fire(lines[1])
  }

  println("A chooser popup asked for under the guest's session, then under the host's")
  // One JList backs every chooser, so the callback reads that shared list's selection.
  val choices = JList(arrayOf("Run", "Debug"))
  fun chooser() = JBPopupFactory.getInstance().createPopupChooserBuilder(choices)
    .setTitle("Run what?").setItemChoosenCallback { println("  the chooser's choice: ${choices.selectedValue}") }.createPopup()
  // The chooser built under the guest's id is cast outside reach, so any other popup class stops
  // main with a ClassCastException.
  val guestChooser = ClientId.withClientId(guestId) { chooser() } as BackendBeAbstractPopup
  // Compares by identity whether the popup's settings hold this very JList.
  println("  the guest's chooser: ${guestChooser.javaClass.simpleName} \"${guestChooser.settings.title}\" over the list: " +
    "${guestChooser.settings.content === choices}, custom settings: ${guestChooser.customSettings?.javaClass?.simpleName}")
  reach("the guest's chooser shown") { guestChooser.show() }
  // The same factory call without a guest id shows which popup class the host gets.
  println("  the host's chooser: ${chooser().javaClass.simpleName}")

  println("The action performed")
  // Each action gets a fresh instance and an event for the demo project; a class that is not an
  // AnAction fails the cast inside reach.
  for (entry in actions) reach("${entry["id"]}.actionPerformed") { (create(entry["class"]) as AnAction).actionPerformed(AnActionEvent(project)) }

  println("An editor notification asked for a file")
  // A bare anonymous VirtualFile is passed to each provider.
  val file = object : VirtualFile() {}
  for (entry in entries.filter { it.tag == "editorNotificationProvider" }) {
    reach("${entry["implementation"]}.collectNotificationData") {
      // Uses the registered instance of that class when one exists, else makes a new one, so a
      // provider whose registration failed is still tried.
      val provider = ExtensionPointName<EditorNotificationProvider>("com.intellij.editorNotificationProvider").extensionList
        .firstOrNull { it.javaClass.name == entry["implementation"] } ?: create(entry["implementation"]) as EditorNotificationProvider
      provider.collectNotificationData(project, file)
    }
  }

  println("The other registered services")
  // open runs with the guest as current client; the launcher's opened value is printed afterwards.
  reach("browser launcher") { service<BrowserLauncherImpl>().apply { ClientId.withClientId(guestId) { open("https://example.org") } }.opened }
  // Only remote project services without a preload attribute are created here on the guest's
  // session; an explicit preload="false" is skipped too.
  for (entry in services("projectService", "remote").filter { it["preload"] == null }) {
    reach("guest's ${entry["serviceImplementation"]}") { "created ${guest.getService(serviceClass(entry))}" }
  }
  // Every remote application service, preloaded or not, is fetched from the guest's application
  // session.
  for (entry in services("applicationService", "remote")) {
    reach("guest's ${entry["serviceImplementation"]}") { "created ${guestApp.getService(serviceClass(entry))}" }
  }
  // Runs last so the earlier steps still have a guest; the printed list shows which project
  // sessions remain afterwards.
  reach("ConfirmationHandler.terminateGuest") {
    project.service<ConfirmationHandler>().terminateGuest(guestId, TerminationRequest(GuestTerminationReason.KICKED, "The example ends"))
    "guest sessions left: ${ClientSessionsManager.getProjectSessions(project).map { it.clientId }}"
  }
  // Disposing the project ends the example; nothing runs after it.
  project.dispose()
}
