/*
 * Builds a read-only tree of TypeScript service projects for display, from a map of project name
 * to project info. The root lists one ProjectNode per map key. Each ProjectNode splits its file
 * infos into up to five labelled groups, and each file becomes a FileNode leaf. Every node reads
 * the current structures map when it is asked for its name or children, so assigning a new map
 * changes what later queries return.
 */
package com.intellij.lang.typescript.compiler.ui

import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.TypeScriptIDEGetProjectsInfoResponse.IDEGetProjectsFileInfo
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.TypeScriptIDEGetProjectsInfoResponse.IDEGetProjectsInfo
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.ui.treeStructure.SimpleNode
import com.intellij.ui.treeStructure.SimpleTreeStructure

class TypeScriptServiceStructure(
    var structures: Map<String, IDEGetProjectsInfo>
) : SimpleTreeStructure() {

    /**
     * An inner class, so it looks its project up in the outer structures map by name instead of
     * holding the data itself.
     */
    inner class ProjectNode(val projectName: String) : SimpleNode() {
        /**
         * If the name is no longer in the map, the safe calls make the count print as "null".
         */
        override fun getName() = "$projectName [files: ${structures[projectName]?.fileInfos?.size}]"
        /**
         * Equality depends only on the project name, so a node rebuilt for the same project counts
         * as the same node even after the map changes.
         */
        override fun getEqualityObjects(): Array<Any> = arrayOf(projectName)
        override fun getChildren(): Array<SimpleNode> {
            // A project missing from the map has no children.
            val projectStructure = structures[projectName] ?: return emptyArray()
            val openFiles = mutableListOf<SimpleNode>()
            val nodeModulesFiles = mutableListOf<SimpleNode>()
            val projectFiles = mutableListOf<SimpleNode>()
            val externalFiles = mutableListOf<SimpleNode>()
            val libs = mutableListOf<SimpleNode>()

            // Sort the project's files into groups; each non-empty group becomes a named node
            projectStructure.fileInfos.forEach {
                val node = FileNode(it)
                // The first matching branch wins, so an open external file goes only to Open
                // files.
                when {
                    it.isOpen -> {
                        openFiles.add(node)
                    }
                    it.isExternal -> {
                        externalFiles.add(node)
                    }
                    else -> {
                        val shortName = VfsUtil.extractFileName(it.fileName)!!
                        // The lib prefix is tested before the path, so
                        // "/a/node_modules/x/lib.d.ts" goes to Libs, not Node modules.
                        when {
                            shortName.startsWith("lib.") -> {

                                libs.add(node)
                            }
                            // This is a substring test on the whole path, so any folder name
                            // containing node_modules matches.
                            it.fileName.contains("node_modules") -> {
                                nodeModulesFiles.add(node)
                            }
                            else -> {
                                projectFiles.add(node)
                            }
                        }
                    }
                }
            }

            // Groups are added in a fixed order, and empty groups are left out.
            val result = mutableListOf<SimpleNode>()

            if (openFiles.isNotEmpty()) {
                result.add(NamedNode("Open files", openFiles.toTypedArray()))
            }

            if (projectFiles.isNotEmpty()) {
                result.add(NamedNode("Project files", projectFiles.toTypedArray()))
            }

            if (externalFiles.isNotEmpty()) {
                result.add(NamedNode("External files", externalFiles.toTypedArray()))
            }

            if (nodeModulesFiles.isNotEmpty()) {
                result.add(NamedNode("Node modules", nodeModulesFiles.toTypedArray()))
            }

            if (libs.isNotEmpty()) {
                result.add(NamedNode("Libs", libs.toTypedArray()))
            }

            return result.toTypedArray()
        }

    }

    class NamedNode(
        private val nodeName: String,
        private val childrenNodes: Array<SimpleNode>
    ) : SimpleNode() {

        override fun getName() = "$nodeName [files: ${childrenNodes.size}]"
        /**
         * Equality uses only the label, so same-named groups under different projects compare
         * equal.
         */
        override fun getEqualityObjects(): Array<Any> = arrayOf(nodeName)
        override fun getChildren(): Array<SimpleNode> = childrenNodes

    }

    class FileNode(val fileInfo: IDEGetProjectsFileInfo) : SimpleNode() {
        override fun getName() = fileInfo.fileName
        /**
         * Keyed by file name alone.
         */
        override fun getEqualityObjects(): Array<Any> = arrayOf(fileInfo.fileName)
        override fun getChildren(): Array<SimpleNode> = emptyArray()

    }


    val rootNode = object : SimpleNode() {
        override fun getChildren(): Array<SimpleNode> {
            // Builds fresh project nodes on each call, in the map's key order.
            return structures.keys
                .map {
                    ProjectNode(it)
                }.toTypedArray()
        }
    }

    override fun getRootElement(): SimpleNode {
        return rootNode
    }


}
