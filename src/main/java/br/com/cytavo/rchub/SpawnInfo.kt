/*
 * Option lists the hub offers for spawning, parsed from its spawn section.
 */
package br.com.cytavo.rchub

data class SpawnInfo(val contasAcc: List<String>, val perfis: List<String>, val modelos: List<String>)
