// Stand-in for the IDE platform: the sessions of the host and of each guest, per application
// and per project, each with its own services.
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.ComponentManagerImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectImpl
import java.util.concurrent.ConcurrentHashMap

interface ClientSession : ComponentManager {
  val clientId: ClientId
  val isLocal: Boolean get() = clientId == ClientId.localId
  val isOwner: Boolean get() = isLocal
  val isRemote: Boolean get() = !isLocal
}

interface ClientAppSession : ClientSession

interface ClientProjectSession : ClientSession {
  val project: Project
  val appSession: ClientAppSession
}

open class ClientAppSessionImpl(override val clientId: ClientId) :
  ComponentManagerImpl(ApplicationManager.getApplication()), ClientAppSession {
  override fun toString() = "${javaClass.simpleName}($clientId)"
}

open class ClientProjectSessionImpl(override val clientId: ClientId, final override val project: Project) :
  ComponentManagerImpl(project as ProjectImpl), ClientProjectSession {
  override val appSession: ClientAppSession get() = ClientSessionsManager.getAppSession(clientId)!!
  override fun constructorArguments() = listOf(this, project)
  override fun toString() = "${javaClass.simpleName}($clientId, ${project.name})"
}

/** Where the host keeps the sessions it opens; the host's own ones are made on first request. */
object ClientSessionsManager {
  private val appSessions = ConcurrentHashMap<ClientId, ClientAppSession>()
  private val projectSessions = ConcurrentHashMap<Pair<Project, ClientId>, ClientProjectSession>()

  /** What the host does when a client joins: [session] is kept until it or its project is disposed. */
  fun register(session: ClientSession) {
    val (map, key) = when (session) {
      is ClientProjectSession -> projectSessions to (session.project to session.clientId)
      else -> appSessions to session.clientId
    }
    @Suppress("UNCHECKED_CAST")
    (map as MutableMap<Any, ClientSession>)[key] = session
    (session as ComponentManagerImpl).lifetimeDefinition.onTermination { map.remove(key, session) }
  }

  @JvmStatic
  fun getAppSession(clientId: ClientId = ClientId.current): ClientAppSession? =
    appSessions[clientId] ?: if (clientId == ClientId.localId) appSessions.computeIfAbsent(clientId, ::ClientAppSessionImpl) else null

  @JvmStatic
  fun getAppSessions(): List<ClientAppSession> = appSessions.values.toList()

  @JvmStatic
  fun getProjectSession(project: Project, clientId: ClientId = ClientId.current): ClientProjectSession? {
    projectSessions[project to clientId]?.let { return it }
    if (clientId != ClientId.localId) return null
    synchronized(this) { return projectSessions[project to clientId] ?: ClientProjectSessionImpl(clientId, project).also(::register) }
  }

  @JvmStatic
  fun getProjectSessions(project: Project): List<ClientProjectSession> =
    projectSessions.values.filter { it.project == project }
}

/** The application session of the client the current thread works for. */
val currentSession: ClientAppSession get() = ClientSessionsManager.getAppSession()!!
