package com.jetbrains.rdserver.requests

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import java.util.concurrent.ConcurrentHashMap

/** Keeps the changes that are still being made to a project in the background, for the code that must wait for them. */
class BackendIdeGatewayHelper {
  private val modifications = ConcurrentHashMap<Project, MutableSet<Job>>()

  /** [job] changes [project]'s files or documents; it is waited for until it completes. */
  fun addAsyncModification(project: Project, job: Job) {
    modifications.computeIfAbsent(project) { ConcurrentHashMap.newKeySet() }.add(job)
    job.invokeOnCompletion { modifications[project]?.remove(job) }
  }

  suspend fun awaitAsyncModifications(project: Project) {
    modifications[project]?.toList()?.joinAll()
  }

  companion object {
    @JvmStatic
    fun getInstance(): BackendIdeGatewayHelper = service()
  }
}
