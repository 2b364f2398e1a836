package br.com.cytavo.rchub;

public final class R {
    private R() {
    }

    public static final class color {
        public static int accent = 2131034137;
        public static int accent_container = 2131034138;
        public static int bg = 2131034147;
        public static int divider = 2131034204;
        public static int ic_launcher_background = 2131034211;
        public static int on_accent_container = 2131034868;
        public static int surface = 2131034883;
        public static int text_primary = 2131034890;
        public static int text_secondary = 2131034891;
        public static int white = 2131034894;

        private color() {
        }
    }

    public static final class drawable {
        public static int badge_bg = 2131165305;
        public static int ic_launcher_foreground = 2131165329;

        private drawable() {
        }
    }

    public static final class id {
        public static int badge = 2131230801;
        public static int btn_testar = 2131230809;
        public static int ed_cmd = 2131230869;
        public static int ed_cwd = 2131230870;
        public static int ed_token = 2131230871;
        public static int ed_url = 2131230872;
        public static int fab = 2131230886;
        public static int filtro_ativas = 2131230892;
        public static int grupo_tipo = 2131230911;
        public static int k_cc = 2131230933;
        public static int k_colar = 2131230934;
        public static int k_ctrl = 2131230935;
        public static int k_down = 2131230936;
        public static int k_enter = 2131230937;
        public static int k_esc = 2131230938;
        public static int k_left = 2131230939;
        public static int k_mais = 2131230940;
        public static int k_menos = 2131230941;
        public static int k_pgdn = 2131230942;
        public static int k_pgup = 2131230943;
        public static int k_right = 2131230944;
        public static int k_tab = 2131230945;
        public static int k_up = 2131230946;
        public static int lista = 2131230957;
        public static int m_atualizar = 2131230959;
        public static int m_encerrar = 2131230960;
        public static int m_redesenhar = 2131230961;
        public static int m_servidor = 2131230962;
        public static int r_acc = 2131231071;
        public static int r_acc_auto = 2131231072;
        public static int r_cmd = 2131231073;
        public static int r_codex = 2131231074;
        public static int r_custom = 2131231075;
        public static int r_perfil = 2131231076;
        public static int r_powershell = 2131231077;
        public static int rotulo_conta = 2131231087;
        public static int rotulo_modelo = 2131231088;
        public static int sp_conta = 2131231125;
        public static int sp_conta_retomar = 2131231126;
        public static int sp_modelo = 2131231127;
        public static int sub = 2131231147;
        public static int swipe = 2131231150;
        public static int tela = 2131231165;
        public static int texto_aviso = 2131231182;
        public static int texto_cab = 2131231183;
        public static int titulo = 2131231188;
        public static int toolbar_frota = 2131231190;
        public static int toolbar_term = 2131231191;
        public static int tx_retomar_msg = 2131231206;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_frota = 2131427356;
        public static int activity_setup = 2131427357;
        public static int activity_terminal = 2131427358;
        public static int dialog_nova_sessao = 2131427375;
        public static int dialog_retomar = 2131427376;
        public static int item_aviso = 2131427379;
        public static int item_cabecalho = 2131427380;
        public static int item_linha = 2131427381;
        public static int spinner_dropdown = 2131427442;
        public static int spinner_selected = 2131427443;

        private layout() {
        }
    }

    public static final class menu {
        public static int menu_frota = 2131558400;
        public static int menu_terminal = 2131558401;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int cancelar = 2131755051;
        public static int claude_copiar_abrir = 2131755055;
        public static int claude_copiar_msg = 2131755056;
        public static int claude_copiar_titulo = 2131755057;
        public static int codex_abrir_copia = 2131755059;
        public static int codex_ativa_msg = 2131755060;
        public static int codex_ativa_titulo = 2131755061;
        public static int frota_atualizar = 2131755067;
        public static int frota_codex_sessoes = 2131755068;
        public static int frota_codex_vazio = 2131755069;
        public static int frota_erro = 2131755070;
        public static int frota_janelas = 2131755071;
        public static int frota_nova_sessao = 2131755072;
        public static int frota_servidor = 2131755073;
        public static int frota_sessoes = 2131755074;
        public static int frota_somente_ativas = 2131755075;
        public static int frota_terminais = 2131755076;
        public static int frota_vazio_ativas = 2131755077;
        public static int frota_vazio_terminais = 2131755078;
        public static int nova_abrir = 2131755182;
        public static int nova_cmd_hint = 2131755183;
        public static int nova_conta = 2131755184;
        public static int nova_conta_automatica = 2131755185;
        public static int nova_cwd_hint = 2131755186;
        public static int nova_modelo = 2131755187;
        public static int nova_modelo_padrao = 2131755188;
        public static int nova_sem_contas = 2131755189;
        public static int nova_sem_perfis = 2131755190;
        public static int nova_tipo_acc = 2131755191;
        public static int nova_tipo_acc_auto = 2131755192;
        public static int nova_tipo_cmd = 2131755193;
        public static int nova_tipo_codex = 2131755194;
        public static int nova_tipo_custom = 2131755195;
        public static int nova_tipo_perfil = 2131755196;
        public static int nova_tipo_powershell = 2131755197;
        public static int ok = 2131755198;
        public static int retomar_abrir = 2131755204;
        public static int retomar_conta_detectada = 2131755205;
        public static int retomar_msg = 2131755206;
        public static int retomar_titulo = 2131755207;
        public static int setup_dica = 2131755212;
        public static int setup_falha = 2131755213;
        public static int setup_ok = 2131755214;
        public static int setup_testar = 2131755215;
        public static int setup_titulo = 2131755216;
        public static int setup_token_hint = 2131755217;
        public static int setup_url_hint = 2131755218;
        public static int term_colar = 2131755222;
        public static int term_conectado = 2131755223;
        public static int term_conectando = 2131755224;
        public static int term_encerrado = 2131755225;
        public static int term_encerrar = 2131755226;
        public static int term_encerrar_confirma = 2131755227;
        public static int term_reconectando = 2131755228;
        public static int term_redesenhar = 2131755229;

        private string() {
        }
    }

    public static final class style {
        public static int BotaoTecla = 2131820831;
        public static int Theme_RCHub = 2131821173;

        private style() {
        }
    }
}
